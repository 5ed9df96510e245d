/*
 * Robolectric runner that hosts the app on the JVM, for the tests and the start command alike.
 * android-all carries a partial org.apache.http that the sandbox would otherwise prefer over the
 * real Apache HTTP client that HTTPPostHandler needs; the web service stand-in is kept out of the
 * sandbox so that one server serves every test of the run.
 */
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("org.apache.commons.logging")
                .doNotAcquireClass(WebServiceStandIn.class.getName())
                .build();
    }
}
