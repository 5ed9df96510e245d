/*
 * The start command's host (README): runs the app from Splash under Robolectric, as Android would
 * start it, with the web service stand-in and a few sample contacts in the contacts stand-in, and
 * writes a PNG screenshot of the screen that it reaches to target/screenshots/.
 * Run: mvn -q test -Dtest=Host
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.renvora.apps.muhafiz.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

    @Test
    public void run() throws Exception {
        WebServiceStandIn.start();
        ContactsStandInProvider.addContact("Ayesha Khan", "03001234567");
        ContactsStandInProvider.addContact("Bilal Ahmed", "03211234567", "bilal@example.com");
        ContactsStandInProvider.addContact("Sana Malik", "03451234567");
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        Robolectric.buildActivity(Splash.class).setup();
        // Splash reads the phone book off the main thread and opens the next screen 3 s after.
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10_000; next == null && System.currentTimeMillis() < end;
                Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            next = shadowOf(app).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();

        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Splash led to " + screen.getClass().getSimpleName() + "; screenshot: " + png.getAbsolutePath());
    }
}
