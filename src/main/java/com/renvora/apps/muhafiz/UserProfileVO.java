/*
 * Models a user profile for Gson. The PROFILE key holds a Profile with five sections, keyed
 * RESCUE_1122, PERSONAL, PROFESSIONAL, HABITS and MEDICAL, each mapped to an inner class through
 * @SerializedName. Sections are created eagerly, so the getter chain on a new object reaches a
 * section without null checks. Several setters normalize input, either upper-casing text or
 * turning a placeholder choice into "NONE".
 */
package com.renvora.apps.muhafiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfileVO implements Serializable{
	@SerializedName("PROFILE")
	private Profile profile=new Profile();

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	/**
	 * This is a non-static inner class, as are the sections inside it, so each instance is bound
	 * to an enclosing instance. Code outside must create one with outer.new Profile().
	 */
	public class Profile 
	{
		@SerializedName("RESCUE_1122")
		private MohafizVolunteer mohafizVolunteer=new MohafizVolunteer();
		
		public MohafizVolunteer getMohafizVolunteer() {
			return mohafizVolunteer;
		}
		public void setMohafizVolunteer(MohafizVolunteer mohafizVolunteer) {
			this.mohafizVolunteer = mohafizVolunteer;
		}
		@SerializedName("PERSONAL")
		private Personal personal=new Personal();
		
		@SerializedName("PROFESSIONAL")
		private Professional professional=new Professional();
		
		@SerializedName("HABITS")
		private Habits habits=new Habits();
		
		@SerializedName("MEDICAL")
		private Medical medical=new Medical();
		
		public Personal getPersonal() {
			return personal;
		}
		public void setPersonal(Personal personal) {
			this.personal = personal;
		}
		public Professional getProfessional() {
			return professional;
		}
		public void setProfessional(Professional professional) {
			this.professional = professional;
		}
		public Habits getHabits() {
			return habits;
		}
		public void setHabits(Habits habits) {
			this.habits = habits;
		}
		public Medical getMedical() {
			return medical;
		}
		public void setMedical(Medical medical) {
			this.medical = medical;
		}
		/**
		 * Blood group, disease and medication are stored as given, and only donor is normalized to
		 * upper case.
		 */
		public class Medical
		{
			@SerializedName("BLOODGROUP")
			private String bloodGroup;
			@SerializedName("DISEASE")
			private String disease;
			@SerializedName("MEDICATION")
			private String medication;
			@SerializedName("DONOR")
			private String donor;

			public String getBloodGroup() {
				return bloodGroup;
			}
			public void setBloodGroup(String bloodGroup) {
				this.bloodGroup = bloodGroup;
			}
			public String getDisease() {
				return disease;
			}
			public void setDisease(String disease) {
				this.disease = disease;
			}
			public String getMedication() {
				return medication;
			}
			public void setMedication(String medication) {
				this.medication = medication;
			}
			public String getDonor() {
				// Getters that upper-case read a field Gson leaves unset as ""; setters that
				// upper-case throw on null.
				return donor == null ? "" : donor.toUpperCase();
			}
			/**
			 * setDonor("yes") stores "YES". The getter upper-cases again, which leaves that value
			 * unchanged.
			 */
			public void setDonor(String donor) {
				this.donor = donor.toUpperCase();
			}
		}
		/**
		 * Both answers are upper-cased when set and again when read, so "no" and "No" both come
		 * back as "NO".
		 */
		public class Habits
		{
			@SerializedName("SMOKING")
			private String smoking;
			@SerializedName("DRINKING")
			private String drinking;

			public String getSmoking() {
				return smoking == null ? "" : smoking.toUpperCase();
			}

			public void setSmoking(String smoking) {
				this.smoking = smoking.toUpperCase();
			}

			public String getDrinking() {
				return drinking == null ? "" : drinking.toUpperCase();
			}

			public void setDrinking(String drinking) {
				this.drinking = drinking.toUpperCase();
			}


		}
		public class Professional
		{
			@SerializedName("JOBTITLE")
			private String jobTitle;
			@SerializedName("EDUCATION")
			private String education;
			@SerializedName("PROFESSION")
			private String profession;

			public String getJobTitle() {
				return jobTitle;
			}
			public void setJobTitle(String jobTitle) {
				this.jobTitle = jobTitle;
			}
			public String getEducation() {
				return education;
			}
			/**
			 * Only the whole text "Select Education", in any case, becomes "NONE". For example,
			 * "select education" gives "NONE" while "Graduate" is kept. The argument must not be
			 * null, because equalsIgnoreCase is called on it.
			 */
			public void setEducation(String education) {
				if(education.equalsIgnoreCase("Select Education"))
					this.education = "NONE";
				else
					this.education = education;
			}
			public String getProfession() {
				return profession;
			}
			/**
			 * Compares against the same "Select Education" text as setEducation, so only that
			 * text, in any case, is mapped to "NONE". Every other value is kept.
			 */
			public void setProfession(String profession) {
				if(profession.equalsIgnoreCase("Select Education"))
					this.profession = "NONE";
				else
					this.profession = profession;
			}

		}
		/**
		 * Full name, date of birth, image and device registration id are stored unchanged. Gender
		 * and city are upper-cased, and height and weight map a placeholder to "NONE".
		 */
		public class Personal
		{
			@SerializedName("FULLNAME")
			private String fullName;
			@SerializedName("GENDER")
			private String gender;
			@SerializedName("DATEOFBIRTH")
			private String dateOfBirth;
			@SerializedName("HEIGHT")
			private String height;
			@SerializedName("WEIGHT")
			private String weight;
			@SerializedName("CITY")
			private String city;
			@SerializedName("IMAGE")
			private String image;
			@SerializedName("DEVICE_REG_ID")
			private String gcmRegID;



			public String getFullName() {
				return fullName;
			}
			public void setFullName(String fullName) {
				this.fullName = fullName;
			}
			public String getGender() {
				return gender == null ? "" : gender.toUpperCase();
			}
			public void setGender(String gender) {
				this.gender = gender.toUpperCase();
			}
			public String getDateOfBirth() {
				return dateOfBirth;
			}
			public void setDateOfBirth(String dateOfBirth) {
				this.dateOfBirth = dateOfBirth;
			}
			public String getHeight() {
				return height;
			}
			/**
			 * equalsIgnoreCase compares whole strings, so "Selec" or "SELEC" becomes "NONE" while
			 * "Select" or "170" is stored as is. A null argument throws.
			 */
			public void setHeight(String height) {
				if(height.equalsIgnoreCase("Selec"))
					this.height = "NONE";
				else
					this.height = height;
			}
			public String getWeight() {
				return weight;
			}
			/**
			 * Follows the same placeholder rule as setHeight.
			 */
			public void setWeight(String weight) {
				if(weight.equalsIgnoreCase("Selec"))
					this.weight = "NONE";
				else
					this.weight = weight;
			}
			public String getCity() {
				return city == null ? "" : city.toUpperCase();
			}
			public void setCity(String city) {
				this.city = city.toUpperCase();
			}

			public String getGcmRegID() {
				return gcmRegID;
			}

			public void setGcmRegID(String gcmRegID) {
				this.gcmRegID = gcmRegID;
			}
			public String getImage() {
				return image;
			}
			public void setImage(String image) {
				this.image = image;
			}

		}
		/**
		 * Every field is upper-cased both when set and when read, and an unset field reads as "".
		 */
		public class MohafizVolunteer
		{
			@SerializedName("IS_RESCUE_MOHAFIZ")
			private String isRescueMohafiz;
			@SerializedName("CNIC")
			private String cnic;
			@SerializedName("ADMINISTRATIVE_LOCATION")
			private String administrativeLocation;
			@SerializedName("USER_GROUP")
			private String userGroup;

			public String getIsRescueMohafiz() {
				return isRescueMohafiz == null ? "" : isRescueMohafiz.toUpperCase();
			}
			public void setIsRescueMohafiz(String isRescueMohafiz) {

				this.isRescueMohafiz = isRescueMohafiz.toUpperCase();
			}
			public String getCnic() {
				return cnic == null ? "" : cnic.toUpperCase();
			}
			public void setCnic(String cnic) {
				this.cnic = cnic.toUpperCase();
			}
			public String getAdministrativeLocation() {
				return administrativeLocation == null ? "" : administrativeLocation.toUpperCase();
			}
			public void setAdministrativeLocation(String administrativeLocation) {

				this.administrativeLocation = administrativeLocation.toUpperCase();
			}

			public String getUserGroup() {
				return userGroup == null ? "" : userGroup.toUpperCase();
			}

			public void setUserGroup(String userGroup) {
				this.userGroup = userGroup.toUpperCase();
			}
		}
	}

}
