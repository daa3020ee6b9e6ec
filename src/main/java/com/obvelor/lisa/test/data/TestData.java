/*
 * Defines a JPA entity, mapped to table TESTDATA, that holds one synthetic person record: name,
 * address, contact, birthday, card details and other identifier strings, keyed by an int id. The
 * class implements the EclipseLink persistence interfaces itself. The public getters, equals,
 * hashCode and toString all read through the _persistence_get_* accessors, which check the fetch
 * group first. The _persistence_set_* accessors report each change to a listener before writing.
 * Library state sits in extra fields: session, primary key, cache key, listener and fetch group.
 * _persistence_get and _persistence_set reach the fields by attribute name without the fetch
 * check.
 */
package com.obvelor.lisa.test.data;

import com.obvelor.lisa.annotations.NonNls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * The TestData  Bean/Entity Class.
 */
@Entity
@Table(name = "TESTDATA")
public class TestData implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	/**
	 * Primary key; as a primitive int it is 0 after the no-args constructor and can never be null.
	 */
	@Id
	private int id;


	private String gender;
	private String givenName;
	private String middleInitial;
	private String surname;
	private String streetAddress;
	private String city;
	private String stateCode;
	private String zipCode;
	private String country;


	/**
	 * Stored in column EMAILADDRESS; the all-args constructor may prefix the given value with
	 * givenName.
	 */
	@Column(name = "EMAILADDRESS")
	private String email;

	/**
	 * Stored in column TELEPHONENUMBER instead of a name taken from the field.
	 */
	@Column(name = "TELEPHONENUMBER")
	private String telephone;

	private String mothersMaiden;

	/**
	 * TemporalType.DATE maps the value as a calendar date, so any time-of-day part carried by the
	 * Date is not kept in the column.
	 */
	@Temporal(value = TemporalType.DATE)
	private Date birthday;


	private String ccType;

	private String ccNumber;

	/**
	 * Stored in column CVV2 instead of a name taken from the field.
	 */
	@Column(name = "CVV2")
	private String ccVerification;

	private String ccExpires;

	private String ssn;

	private String ups;

	/**
	 * No args cons.
	 */
	public TestData() {
	}

	/**
	 * All args cons.
	 *
	 * @param id              id
	 * @param gender          gender
	 * @param givenName       given name
	 * @param middleInitial   mi
	 * @param surname         surname
	 * @param streetAddress   street address
	 * @param city            city
	 * @param stateCode       state
	 * @param zipCode         zip code
	 * @param country         country
	 * @param email           email
	 * @param telephone       telephone
	 * @param mothersMaiden   mothers maiden name
	 * @param birthday        birthday
	 * @param ccType          cc type
	 * @param ccNumber        cc number
	 * @param ccVerification  cc verification
	 * @param ccExpires       cc expiration
	 * @param ssn             ssn
	 * @param ups             ups
	 */

	public TestData(int id,
	                String gender,
	                String givenName,
	                String middleInitial,
	                String surname,
	                String streetAddress,
	                String city,
	                String stateCode,
	                String zipCode,
	                String country,
	                String email,
	                String telephone,
	                String mothersMaiden,
	                Date birthday,
	                String ccType,
	                String ccNumber,
	                String ccVerification,
	                String ccExpires,
	                String ssn,
	                String ups) {

		// Assigns fields directly rather than through the _persistence_set_* accessors, so no
		// fetch check runs and no change event is raised while the object is built.
		this.id              = id;
		this.gender          = gender;
		this.givenName       = givenName;
		this.middleInitial   = middleInitial;
		this.surname         = surname;
		this.streetAddress   = streetAddress;
		this.city            = city;
		this.stateCode       = stateCode;
		this.zipCode         = zipCode;
		this.country         = country;
		this.email           = email;

		// Email is composed of givenName + email if it startswith "@"
		if (this.email.startsWith("@")) {
			// email must be non-null here, since startsWith is called on it. For example,
			// givenName "Ann" with email "@host" becomes "Ann@host". This step must follow the
			// givenName assignment, and a null givenName yields "null@host" through string
			// concatenation.
			this.email = this.givenName + this.email;
		}

		this.telephone       = telephone;
		this.mothersMaiden   = mothersMaiden;
		this.birthday        = birthday;
		this.ccType          = ccType;
		this.ccNumber        = ccNumber;
		this.ccVerification  = ccVerification;
		this.ccExpires       = ccExpires;
		this.ssn             = ssn;
		this.ups = ups;
	}

	/**
	 * Each public getter goes through the matching _persistence_get_* accessor, so reading an
	 * attribute outside the current fetch group runs the unfetched-attribute handling instead of
	 * returning the raw field; there are no public setters.
	 */
	public int          getId()             {return _persistence_get_id();}
	public String       getGender()         {return _persistence_get_gender();}
	public String       getGivenName()      {return _persistence_get_givenName();}
	public String       getMiddleInitial()  {return _persistence_get_middleInitial();}
	public String       getSurname()        {return _persistence_get_surname();}
	public String       getStreetAddress()  {return _persistence_get_streetAddress();}
	public String       getCity()           {return _persistence_get_city();}
	public String       getStateCode()      {return _persistence_get_stateCode();}
	public String       getZipCode()        {return _persistence_get_zipCode();}
	public String       getCountry()        {return _persistence_get_country();}
	public String       getEmail()          {return _persistence_get_email();}
	public String       getTelephone()      {return _persistence_get_telephone();}
	public String       getMothersMaiden()  {return _persistence_get_mothersMaiden();}
	public Date         getBirthday()       {return _persistence_get_birthday();}
	public String       getCcType()         {return _persistence_get_ccType();}
	public String       getCcNumber()       {return _persistence_get_ccNumber();}
	public String       getCcVerification() {return _persistence_get_ccVerification();}
	public String       getCcExpires()      {return _persistence_get_ccExpires();}
	public String       getSsn() { return _persistence_get_ssn();	}
	public String getUps() {
		return _persistence_get_ups();
	}

	/**
	 * to string.
	 *
	 * @return a String representation.
	 */
	@NonNls
	@Override
	public String toString() {
		// identityHashCode tags the text with the instance identity, so two entities with equal
		// values still print differently; building the string reads every attribute through the
		// fetch-checked accessors.
		return "TestData [" + System.identityHashCode(this) + "]{" +

				"id="             + _persistence_get_id() +
				", gender='"         + _persistence_get_gender() + '\'' +
				", givenName='"      + _persistence_get_givenName() + '\'' +
				", middleInitial='"  + _persistence_get_middleInitial() + '\'' +
				", surname='"        + _persistence_get_surname() + '\'' +
				", streetAddress='"  + _persistence_get_streetAddress() + '\'' +
				", city='"           + _persistence_get_city() + '\'' +
				", stateCode='"      + _persistence_get_stateCode() + '\'' +
				", zipCode='"        + _persistence_get_zipCode() + '\'' +
				", country='"        + _persistence_get_country() + '\'' +
				", email='"          + _persistence_get_email() + '\'' +
				", telephone='"      + _persistence_get_telephone() + '\'' +
				", mothersMaiden='"  + _persistence_get_mothersMaiden() + '\'' +
				", birthday="        + _persistence_get_birthday() +
				", ccType='"         + _persistence_get_ccType() + '\'' +
				", ccNumber='"       + _persistence_get_ccNumber() + '\'' +
				", ccVerification='" + _persistence_get_ccVerification() + '\'' +
				", ccExpires='"      + _persistence_get_ccExpires() + '\'' +
				", ssn='"            + _persistence_get_ssn() + '\'' +
				", ups='"            + _persistence_get_ups() + '\'' +
				  '}';
	}

	/**
	 * equals
	 *
	 * @param other the object to compare
	 * @return true if equal, else false
	 */
	@Override
	public boolean equals(Object other) {
		// Requires the exact same class rather than instanceof, so a subclass instance is never
		// equal to a plain TestData.
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;

		TestData testData = (TestData) other;

		// Compares all twenty attributes, id by value and the rest null-safely with equals. Two
		// entities are equal only when every attribute matches, not just when their keys match.
		if (_persistence_get_id() != testData._persistence_get_id())                               return false;
		if (_persistence_get_birthday() != null ? !_persistence_get_birthday().equals(testData._persistence_get_birthday())             : testData._persistence_get_birthday() != null)             return false;
		if (_persistence_get_ccExpires() != null ? !_persistence_get_ccExpires().equals(testData._persistence_get_ccExpires())            : testData._persistence_get_ccExpires() != null)            return false;
		if (_persistence_get_ccNumber() != null ? !_persistence_get_ccNumber().equals(testData._persistence_get_ccNumber())              : testData._persistence_get_ccNumber() != null)             return false;
		if (_persistence_get_ccType() != null ? !_persistence_get_ccType().equals(testData._persistence_get_ccType())                    : testData._persistence_get_ccType() != null)               return false;
		if (_persistence_get_ccVerification() != null ? !_persistence_get_ccVerification().equals(testData._persistence_get_ccVerification()) : testData._persistence_get_ccVerification() != null) return false;
		if (_persistence_get_city() != null ? !_persistence_get_city().equals(testData._persistence_get_city())                           : testData._persistence_get_city() != null)                 return false;
		if (_persistence_get_country() != null ? !_persistence_get_country().equals(testData._persistence_get_country())                     : testData._persistence_get_country() != null)              return false;
		if (_persistence_get_email() != null ? !_persistence_get_email().equals(testData._persistence_get_email())                        : testData._persistence_get_email() != null)                return false;
		if (_persistence_get_gender() != null ? !_persistence_get_gender().equals(testData._persistence_get_gender())                     : testData._persistence_get_gender() != null)               return false;
		if (_persistence_get_givenName() != null ? !_persistence_get_givenName().equals(testData._persistence_get_givenName())               : testData._persistence_get_givenName() != null)            return false;
		if (_persistence_get_middleInitial() != null ? !_persistence_get_middleInitial().equals(testData._persistence_get_middleInitial())    : testData._persistence_get_middleInitial() != null)        return false;
		if (_persistence_get_mothersMaiden() != null ? !_persistence_get_mothersMaiden().equals(testData._persistence_get_mothersMaiden())     : testData._persistence_get_mothersMaiden() != null)        return false;
		if (_persistence_get_ssn() != null ? !_persistence_get_ssn().equals(testData._persistence_get_ssn())                              : testData._persistence_get_ssn() != null)                  return false;
		if (_persistence_get_stateCode() != null ? !_persistence_get_stateCode().equals(testData._persistence_get_stateCode())              : testData._persistence_get_stateCode() != null)            return false;
		if (_persistence_get_streetAddress() != null ? !_persistence_get_streetAddress().equals(testData._persistence_get_streetAddress())  : testData._persistence_get_streetAddress() != null)       return false;
		if (_persistence_get_surname() != null ? !_persistence_get_surname().equals(testData._persistence_get_surname())                    : testData._persistence_get_surname() != null)              return false;
		if (_persistence_get_telephone() != null ? !_persistence_get_telephone().equals(testData._persistence_get_telephone())              : testData._persistence_get_telephone() != null)            return false;
		if (_persistence_get_ups() != null ? !_persistence_get_ups().equals(testData._persistence_get_ups())              : testData._persistence_get_ups() != null)                  return false;
		if (_persistence_get_zipCode() != null ? !_persistence_get_zipCode().equals(testData._persistence_get_zipCode())                    : testData._persistence_get_zipCode() != null) return false;
		return true;
	}

	/**
	 * hashCode
	 *
	 * @return a hash
	 */
	@Override
	public int hashCode() {
		int result;
		// Seeds with id and folds in the other nineteen attributes in turn with multiplier 31,
		// counting null as 0, so it covers the same fields equals compares. Example: with id 1 and
		// gender "F" (hash 70), the gender step gives 31*1 + 70 = 101, and each later null field
		// only multiplies by 31, with int overflow wrapping silently.
		result = _persistence_get_id();
		result = 31 * result + (_persistence_get_gender()         != null ? _persistence_get_gender().hashCode()         : 0);
		result = 31 * result + (_persistence_get_givenName()      != null ? _persistence_get_givenName().hashCode()      : 0);
		result = 31 * result + (_persistence_get_middleInitial()  != null ? _persistence_get_middleInitial().hashCode()  : 0);
		result = 31 * result + (_persistence_get_surname()        != null ? _persistence_get_surname().hashCode()        : 0);
		result = 31 * result + (_persistence_get_streetAddress()  != null ? _persistence_get_streetAddress().hashCode()  : 0);
		result = 31 * result + (_persistence_get_city()           != null ? _persistence_get_city().hashCode()           : 0);
		result = 31 * result + (_persistence_get_stateCode()      != null ? _persistence_get_stateCode().hashCode()      : 0);
		result = 31 * result + (_persistence_get_zipCode()        != null ? _persistence_get_zipCode().hashCode()        : 0);
		result = 31 * result + (_persistence_get_country()        != null ? _persistence_get_country().hashCode()        : 0);
		result = 31 * result + (_persistence_get_email()          != null ? _persistence_get_email().hashCode()          : 0);
		result = 31 * result + (_persistence_get_telephone()      != null ? _persistence_get_telephone().hashCode()      : 0);
		result = 31 * result + (_persistence_get_mothersMaiden()  != null ? _persistence_get_mothersMaiden().hashCode()  : 0);
		result = 31 * result + (_persistence_get_birthday()       != null ? _persistence_get_birthday().hashCode()       : 0);
		result = 31 * result + (_persistence_get_ccType()         != null ? _persistence_get_ccType().hashCode()         : 0);
		result = 31 * result + (_persistence_get_ccNumber()       != null ? _persistence_get_ccNumber().hashCode()       : 0);
		result = 31 * result + (_persistence_get_ccVerification() != null ? _persistence_get_ccVerification().hashCode() : 0);
		result = 31 * result + (_persistence_get_ccExpires()      != null ? _persistence_get_ccExpires().hashCode()      : 0);
		result = 31 * result + (_persistence_get_ssn()            != null ? _persistence_get_ssn().hashCode()            : 0);
		result = 31 * result + (_persistence_get_ups()            != null ? _persistence_get_ups().hashCode()            : 0);
		return result;
	}




	/**
	 * Applied to a copy made by _persistence_shallow_clone. It nulls the listener, fetch group,
	 * session and primary key copied from the source so the copy does not share them, then returns
	 * the same object.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener     = null;
		_persistence_fetchGroup   = null;
		_persistence_session      = null;
		_persistence_primaryKey   = null;

		return this;
	}

	/**
	 * Object.clone copies every field, the bookkeeping fields included, by reference. The class
	 * implements Cloneable, so the checked exception is not expected here; if it occurs, it is
	 * rethrown as InternalError.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new InternalError(cnse.getMessage());
		}
	}

	/**
	 * Transient, so it is dropped by Java serialization; it is separate from the mapped id field
	 * and is changed only through _persistence_setId.
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * Returns the library's primary-key object, not the int id field; the two are stored apart and
	 * can disagree.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}
	/**
	 * Transient cache key, read and written only through the two one-line accessors below.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }


	/**
	 * Ignores the factory argument and returns a blank instance from the no-args constructor, with
	 * id 0 and every other field null.
	 */
	public Object _persistence_new(PersistenceObject factory) {
		return new TestData();
	}




	/**
	 * Reads a field by attribute name with no fetch check. Names are compared with ==, so a String
	 * matches only when it is the same instance as the literal, such as an interned name; any
	 * other name returns null. id comes back boxed as an Integer.
	 */
	public Object _persistence_get(String attribute) {
		if (attribute == "streetAddress") {
			return streetAddress;
		}
		if (attribute == "birthday") {
			return birthday;
		}
		if (attribute == "ssn") {
			return ssn;
		}
		if (attribute == "ccExpires") {
			return ccExpires;
		}
		if (attribute == "surname") {
			return surname;
		}
		if (attribute == "stateCode") {
			return stateCode;
		}
		if (attribute == "givenName") {
			return givenName;
		}
		if (attribute == "city") {
			return city;
		}
		if (attribute == "country") {
			return country;
		}
		if (attribute == "mothersMaiden") {
			return mothersMaiden;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "email") {
			return email;
		}
		if (attribute == "ccNumber") {
			return ccNumber;
		}
		if (attribute == "zipCode") {
			return zipCode;
		}
		if (attribute == "gender") {
			return gender;
		}
		if (attribute == "middleInitial") {
			return middleInitial;
		}
		if (attribute == "ccType") {
			return ccType;
		}
		if (attribute == "ups") {
			return ups;
		}
		if (attribute == "telephone") {
			return telephone;
		}
		if (attribute == "ccVerification") {
			return ccVerification;
		}
		return null;
	}

	/**
	 * Writes a field by attribute name, matching names with == as in _persistence_get, with no
	 * fetch check and no change event. An unknown name is ignored, a wrongly typed value throws
	 * ClassCastException, and a null value for id throws NullPointerException on unboxing.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "streetAddress") {
			this.streetAddress = (String) value;
			return;
		}
		if (attribute == "birthday") {
			this.birthday = (Date) value;
			return;
		}
		if (attribute == "ssn") {
			this.ssn = (String) value;
			return;
		}
		if (attribute == "ccExpires") {
			this.ccExpires = (String) value;
			return;
		}
		if (attribute == "surname") {
			this.surname = (String) value;
			return;
		}
		if (attribute == "stateCode") {
			this.stateCode = (String) value;
			return;
		}
		if (attribute == "givenName") {
			this.givenName = (String) value;
			return;
		}
		if (attribute == "city") {
			this.city = (String) value;
			return;
		}
		if (attribute == "country") {
			this.country = (String) value;
			return;
		}
		if (attribute == "mothersMaiden") {
			this.mothersMaiden = (String) value;
			return;
		}
		if (attribute == "id") {
			this.id = (Integer) value;
			return;
		}
		if (attribute == "email") {
			this.email = (String) value;
			return;
		}
		if (attribute == "ccNumber") {
			this.ccNumber = (String) value;
			return;
		}
		if (attribute == "zipCode") {
			this.zipCode = (String) value;
			return;
		}
		if (attribute == "gender") {
			this.gender = (String) value;
			return;
		}
		if (attribute == "middleInitial") {
			this.middleInitial = (String) value;
			return;
		}
		if (attribute == "ccType") {
			this.ccType = (String) value;
			return;
		}
		if (attribute == "ups") {
			this.ups = (String) value;
			return;
		}
		if (attribute == "telephone") {
			this.telephone = (String) value;
			return;
		}
		if (attribute == "ccVerification") {
			this.ccVerification = (String) value;
			return;
		}
	}

	/**
	 * Each _persistence_get_* accessor runs the fetch check for its own attribute name before
	 * returning the field; the public getters, equals, hashCode and toString all rely on this
	 * path.
	 */
	public String _persistence_get_streetAddress() {
		_persistence_checkFetched("streetAddress");
		return streetAddress;
	}

	/**
	 * Each _persistence_set_* accessor checks the fetch group, reports the old and new values, and
	 * only then writes the field. This order lets the event carry the value being replaced.
	 */
	public void _persistence_set_streetAddress(String streetAddress) {
		_persistence_checkFetchedForSet("streetAddress");
		_persistence_propertyChange("streetAddress", this.streetAddress, streetAddress);
		this.streetAddress = streetAddress;
	}

	public Date _persistence_get_birthday() {
		_persistence_checkFetched("birthday");
		return birthday;
	}

	public void _persistence_set_birthday(Date birthday) {
		_persistence_checkFetchedForSet("birthday");
		_persistence_propertyChange("birthday", this.birthday, birthday);
		this.birthday = birthday;
	}

	public String _persistence_get_ssn() {
		_persistence_checkFetched("ssn");
		return ssn;
	}

	public void _persistence_set_ssn(String ssn) {
		_persistence_checkFetchedForSet("ssn");
		_persistence_propertyChange("ssn", this.ssn, ssn);
		this.ssn = ssn;
	}

	public String _persistence_get_ccExpires() {
		_persistence_checkFetched("ccExpires");
		return ccExpires;
	}

	public void _persistence_set_ccExpires(String ccExpires) {
		_persistence_checkFetchedForSet("ccExpires");
		_persistence_propertyChange("ccExpires", this.ccExpires, ccExpires);
		this.ccExpires = ccExpires;
	}

	public String _persistence_get_surname() {
		_persistence_checkFetched("surname");
		return surname;
	}

	public void _persistence_set_surname(String surname) {
		_persistence_checkFetchedForSet("surname");
		_persistence_propertyChange("surname", this.surname, surname);
		this.surname = surname;
	}

	public String _persistence_get_stateCode() {
		_persistence_checkFetched("stateCode");
		return stateCode;
	}

	public void _persistence_set_stateCode(String stateCode) {
		_persistence_checkFetchedForSet("stateCode");
		_persistence_propertyChange("stateCode", this.stateCode, stateCode);
		this.stateCode = stateCode;
	}

	public String _persistence_get_givenName() {
		_persistence_checkFetched("givenName");
		return givenName;
	}

	public void _persistence_set_givenName(String givenName) {
		_persistence_checkFetchedForSet("givenName");
		_persistence_propertyChange("givenName", this.givenName, givenName);
		this.givenName = givenName;
	}

	public String _persistence_get_city() {
		_persistence_checkFetched("city");
		return city;
	}

	public void _persistence_set_city(String city) {
		_persistence_checkFetchedForSet("city");
		_persistence_propertyChange("city", this.city, city);
		this.city = city;
	}

	public String _persistence_get_country() {
		_persistence_checkFetched("country");
		return country;
	}

	public void _persistence_set_country(String country) {
		_persistence_checkFetchedForSet("country");
		_persistence_propertyChange("country", this.country, country);
		this.country = country;
	}

	public String _persistence_get_mothersMaiden() {
		_persistence_checkFetched("mothersMaiden");
		return mothersMaiden;
	}

	public void _persistence_set_mothersMaiden(String mothersMaiden) {
		_persistence_checkFetchedForSet("mothersMaiden");
		_persistence_propertyChange("mothersMaiden", this.mothersMaiden, mothersMaiden);
		this.mothersMaiden = mothersMaiden;
	}

	public int _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(int id) {
		_persistence_checkFetchedForSet("id");
		// The ints are boxed into fresh Integer objects so they can be passed as Objects. Since
		// _persistence_propertyChange compares references, these distinct objects always count as
		// a change whenever a listener is set.
		_persistence_propertyChange("id", new Integer(this.id), new Integer(id));
		this.id = id;
	}

	public String _persistence_get_email() {
		_persistence_checkFetched("email");
		return email;
	}

	public void _persistence_set_email(String email) {
		_persistence_checkFetchedForSet("email");
		_persistence_propertyChange("email", this.email, email);
		this.email = email;
	}

	public String _persistence_get_ccNumber() {
		_persistence_checkFetched("ccNumber");
		return ccNumber;
	}

	public void _persistence_set_ccNumber(String ccNumber) {
		_persistence_checkFetchedForSet("ccNumber");
		_persistence_propertyChange("ccNumber", this.ccNumber, ccNumber);
		this.ccNumber = ccNumber;
	}

	public String _persistence_get_zipCode() {
		_persistence_checkFetched("zipCode");
		return zipCode;
	}

	public void _persistence_set_zipCode(String zipCode) {
		_persistence_checkFetchedForSet("zipCode");
		_persistence_propertyChange("zipCode", this.zipCode, zipCode);
		this.zipCode = zipCode;
	}

	public String _persistence_get_gender() {
		_persistence_checkFetched("gender");
		return gender;
	}

	public void _persistence_set_gender(String gender) {
		_persistence_checkFetchedForSet("gender");
		_persistence_propertyChange("gender", this.gender, gender);
		this.gender = gender;
	}

	public String _persistence_get_middleInitial() {
		_persistence_checkFetched("middleInitial");
		return middleInitial;
	}

	public void _persistence_set_middleInitial(String middleInitial) {
		_persistence_checkFetchedForSet("middleInitial");
		_persistence_propertyChange("middleInitial", this.middleInitial, middleInitial);
		this.middleInitial = middleInitial;
	}

	public String _persistence_get_ccType() {
		_persistence_checkFetched("ccType");
		return ccType;
	}

	public void _persistence_set_ccType(String ccType) {
		_persistence_checkFetchedForSet("ccType");
		_persistence_propertyChange("ccType", this.ccType, ccType);
		this.ccType = ccType;
	}

	public String _persistence_get_ups() {
		_persistence_checkFetched("ups");
		return ups;
	}

	public void _persistence_set_ups(String ups) {
		_persistence_checkFetchedForSet("ups");
		_persistence_propertyChange("ups", this.ups, ups);
		this.ups = ups;
	}

	public String _persistence_get_telephone() {
		_persistence_checkFetched("telephone");
		return telephone;
	}

	public void _persistence_set_telephone(String telephone) {
		_persistence_checkFetchedForSet("telephone");
		_persistence_propertyChange("telephone", this.telephone, telephone);
		this.telephone = telephone;
	}

	public String _persistence_get_ccVerification() {
		_persistence_checkFetched("ccVerification");
		return ccVerification;
	}

	public void _persistence_set_ccVerification(String ccVerification) {
		_persistence_checkFetchedForSet("ccVerification");
		_persistence_propertyChange("ccVerification", this.ccVerification, ccVerification);
		this.ccVerification = ccVerification;
	}

	/**
	 * Transient listener that receives change events; it is null after Java deserialization and
	 * after _persistence_post_clone.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Fires only when a listener is set and the two values are different references. Equal strings
	 * held in separate instances still produce an event, while passing the same reference twice,
	 * or null twice, does not.
	 */
	public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
		if (_persistence_listener != null) {
			if (oldValue != newValue) {
				_persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
			}
		}
	}

	/**
	 * Transient, so a deserialized or post-cloned instance has no session until
	 * _persistence_setSession is called.
	 */
	protected transient Session _persistence_session;

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}

	/**
	 * Excluded from JPA mapping and JAXB output but not marked Java transient, so unlike the other
	 * bookkeeping fields it is written by Java serialization.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * Setting this to null makes _persistence_isAttributeFetched treat every attribute as fetched,
	 * so no access triggers the unfetched-attribute handling.
	 */
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * A plain flag that starts false; this class only stores and returns it and never reads it
	 * itself.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group counts as every attribute fetched; otherwise the group must contain the
	 * attribute, as reported by containsAttributeInternal.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (_persistence_fetchGroup == null) ||
				_persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Runs before each accessor read. For an attribute outside the fetch group it passes this
	 * entity and the name to EntityManagerImpl.processUnfetchedAttribute; otherwise it does
	 * nothing.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Write-side counterpart run by each _persistence_set_* accessor; it calls
	 * processUnfetchedAttributeForSet for an attribute outside the fetch group, before the change
	 * event and the field write.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	/**
	 * Set explicitly so Java serialization uses this fixed version id instead of one computed from
	 * the class structure.
	 */
	private static final long serialVersionUID = -1416412105344617432L;

}
