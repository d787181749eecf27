/*
 * Holds one SAML assertion's settings and moves them between two forms: a JDOM element, through
 * toXML and fromXML, and a Config tree, through saveState and restoreState. Those settings are the
 * issuer, the signing keystore details, the version, the validity period, the conditions, the
 * advice and the statements. In both directions each nested part is handed to its own
 * toXML/fromXML or saveState/restoreState, so every piece serialises itself. The keystore alias
 * password is stored encrypted in both forms. Only toXML enforces required parts: an issuer, a
 * non-empty password when a keystore is named, and at least one statement.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.utils.GeneralUtils;
import com.talnoro.wsSecurity.CryptUtils;
import com.talnoro.wsSecurity.action.saml.InvalidObjectException.Reason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom2.Element;

public class Assertion {

	/**
	 * Boxed so that null means "never set": toXML then omits the attribute, and getMinorVersion
	 * reports 0.
	 */
	private Integer minorVersion;
	private String issuer;
	private ConditionValidityPeriod validityPeriod;
	private String keystoreName;
	private String keystoreAlias;
	private String keystoreAliasPassword;
	/**
	 * Kept and written only as a plain number, and 0 unless set or read back.
	 */
	private int signatureAlgorithm=0;
	private Boolean includePublicKey;

	/**
	 * These may be null. toXML treats null and empty alike. fromXML leaves them null when the
	 * wrapper element is absent. restoreState always sets a list, which may be empty.
	 */
	private Collection<Advice> advice;
	private Collection<Condition> conditions;
	private Collection<Statement> statements;


	public static final String XML_ELEMENT_NAME = "SAMLAssertion"; //$NON-NLS-1$
	public static final String ASSERTION_NAME = "saml_assertion";

	/**
	 * These are keys in the saved Config and differ from the attribute names that toXML writes, so
	 * the two forms cannot be swapped for each other.
	 */
	private static final String ISSUER = "issuer";
	private static final String KEYSTORE_ALIAS = "alias";
	private static final String KEYSTORE_ALIAS_PASSWORD = "password";
	private static final String KEYSTORE_NAME = "keystore";
	private static final String MINOR_VERSION = "minor";
	private static final String ALGORITHM = "algorithm";
	private static final String VALIDITY = "validity";
	private static final String ADVICE = "advice";
	private static final String CONDITION = "conditions";
	private static final String STATEMENT = "statements";

	/**
	 * Nested conditions and statements save one of these marker values under TYPE, and
	 * restoreState uses it to choose which class to build.
	 */
	static final String TYPE = "type";
	public static final String DNC_CONDITION = "dnc";
	public static final String AR_CONDITION = "ar";
	public static final String ATTR_STATEMENT = "attr";
	public static final String AUTHENTICATION_STATEMENT = "authentication";
	public static final String AUTHORIZATION_STATEMENT = "authorization";

	private static final String PUBLIC_KEY = "pub_key";

	public Collection<Advice> getAdvice() {
		return advice;
	}
	public void setAdvice(Collection<Advice> advice) {
		this.advice = advice;
	}
	public Collection<Condition> getConditions() {
		return conditions;
	}
	public void setConditions(Collection<Condition> conditions) {
		this.conditions = conditions;
	}
	public boolean isIncludePublicKey() {
		if (includePublicKey == null) {
			return false;
		}
		return includePublicKey.booleanValue();
	}
	public void setIncludePublicKey(boolean includePublicKey) {
		this.includePublicKey = Boolean.valueOf(includePublicKey);
	}
	public String getIssuer() {
		return issuer;
	}
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	public String getKeystoreAlias() {
		return this.keystoreAlias;
	}
	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}
	public String getKeystoreAliasPassword() {
		return this.keystoreAliasPassword;
	}
	public void setKeystoreAliasPassword(String keystoreAliasPassword) {
		this.keystoreAliasPassword = keystoreAliasPassword;
	}
	public String getKeystoreName() {
		return keystoreName;
	}
	public void setKeystoreName(String keystoreName) {
		this.keystoreName = keystoreName;
	}
	public int getMinorVersion() {
		if (minorVersion == null) {
			return 0;
		}
		return minorVersion.intValue();
	}
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}
	public Collection<Statement> getStatements() {
		return statements;
	}
	public void setStatements(Collection<Statement> statements) {
		this.statements = statements;
	}
	public ConditionValidityPeriod getValidityPeriod() {
		return validityPeriod;
	}
	public void setValidityPeriod(ConditionValidityPeriod validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public int getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	public void setSignatureAlgorithm(int signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}
	@Override
	public String toString() {
		return new StringBuilder("Assertion :: Issuer: ").append(issuer).toString(); //$NON-NLS-1$
	}


	/**
	 * Attributes are set first, then children in a fixed order: validity, Conditions, Advice,
	 * Statements. fromXML finds children by name, so it does not depend on that order.
	 */
	public Element toXML() throws InvalidObjectException {
		Element e = new Element(XML_ELEMENT_NAME);

		if (includePublicKey != null) {
			e.setAttribute("includePublicKey", includePublicKey.toString()); //$NON-NLS-1$
		}

		// The issuer is required, and the check runs before any child element is built.
		if (issuer == null) {
			throw new InvalidObjectException(Reason.ISSUER);
		}
		e.setAttribute("issuer", issuer); //$NON-NLS-1$

		// The alias, algorithm and password are written only when a keystore is named. The alias
		// is optional, but the password must be non-empty; for example, a keystore name with
		// password "" throws KEYSTORE_ALIAS_PASSWORD.
		if (keystoreName != null) {
			e.setAttribute("keystoreName", keystoreName); //$NON-NLS-1$
			if (keystoreAlias != null) {
				e.setAttribute("keystoreAlias", keystoreAlias); //$NON-NLS-1$
			}
			e.setAttribute("signatureAlgo",String.valueOf(signatureAlgorithm));//$NON-NLS-1$
			if (keystoreAliasPassword == null || keystoreAliasPassword.equals("")) { //$NON-NLS-1$
				throw new InvalidObjectException(Reason.KEYSTORE_ALIAS_PASSWORD);
			}
			// An encryption failure surfaces as an unchecked exception without its cause, not as
			// InvalidObjectException.
			try {
				e.setAttribute("keystoreAliasPassword", CryptUtils.encrypt(keystoreAliasPassword)); //$NON-NLS-1$
			}
			catch (Exception e1) {
				throw new RuntimeException("Failed to encrypt the password"); //$NON-NLS-1$
			}
		}

		if (minorVersion != null) {
			e.setAttribute("minorVersion", minorVersion.toString()); //$NON-NLS-1$
		}

		if (validityPeriod != null) {
			e.addContent(validityPeriod.toXML());
		}

		// An empty collection is skipped, so no empty wrapper element is written; the same holds
		// for Advice.
		if (conditions != null && conditions.size() > 0) {
			Element cond = new Element("Conditions"); //$NON-NLS-1$
			for (Condition c : conditions) {
				cond.addContent(c.toXML());
			}
			e.addContent(cond);
		}

		if (advice != null && advice.size() > 0) {
			Element ad = new Element("Advice"); //$NON-NLS-1$
			for (Advice a : advice) {
				ad.addContent(a.toXML());
			}
			e.addContent(ad);
		}

		// Statements are mandatory. If there are none, NO_STATEMENTS is thrown even after every
		// other part has been built.
		if (statements != null && statements.size() > 0) {
			Element st = new Element("Statements"); //$NON-NLS-1$
			for (Statement s : statements) {
				st.addContent(s.toXML());
			}
			e.addContent(st);
		}
		else {
			throw new InvalidObjectException(Reason.NO_STATEMENTS);
		}

		return e;
	}


	/**
	 * Does not check for an issuer or statements, so an element lacking them yields an Assertion
	 * whose toXML throws.
	 */
	public static Assertion fromXML(Element e) {
		if (!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException(new StringBuilder("Element name does not match: ").append(e.getName()).toString()); //$NON-NLS-1$
		}

		Assertion a = new Assertion();

		// parseBoolean gives false for a missing attribute, so includePublicKey is always non-null
		// afterwards, and a later toXML writes includePublicKey="false".
		a.setIncludePublicKey(Boolean.parseBoolean(e.getAttributeValue("includePublicKey"))); //$NON-NLS-1$
		a.setIssuer(e.getAttributeValue("issuer")); //$NON-NLS-1$

		a.setKeystoreName(e.getAttributeValue("keystoreName")); //$NON-NLS-1$
		// Mirrors toXML: the alias, algorithm and password are read only when keystoreName is
		// present.
		if (a.getKeystoreName() != null) {
			a.setKeystoreAlias(e.getAttributeValue("keystoreAlias")); //$NON-NLS-1$
			// A missing signatureAlgo keeps the default 0, and a non-numeric value throws
			// NumberFormatException.
			if(e.getAttribute("signatureAlgo")!=null)
				a.setSignatureAlgorithm(Integer.parseInt(e.getAttributeValue("signatureAlgo"))); //$NON-NLS-1$

			// A decryption failure becomes an IllegalArgumentException, and the original cause is
			// dropped.
			try {
				a.setKeystoreAliasPassword(CryptUtils.decrypt(e.getAttributeValue("keystoreAliasPassword"))); //$NON-NLS-1$
			}
			catch (Exception e1) {
				throw new IllegalArgumentException("Unable to read keystore alias password"); //$NON-NLS-1$
			}
		}

		// Parsed as a short, so a value outside -32768..32767 throws NumberFormatException even
		// though the field holds an int.
		if (e.getAttribute("minorVersion") != null) { //$NON-NLS-1$
			a.setMinorVersion(Short.parseShort(e.getAttributeValue("minorVersion"))); //$NON-NLS-1$
		}

		if (e.getChild("ConditionValidityPeriod") != null) { //$NON-NLS-1$
			a.setValidityPeriod(ConditionValidityPeriod.fromXML(e.getChild("ConditionValidityPeriod"))); //$NON-NLS-1$
		}

		if (e.getChild("Conditions") != null) { //$NON-NLS-1$
			Collection<Condition> conditions = new ArrayList<Condition>();
			// Each child goes to Condition.fromXML, which builds the concrete condition. Advice
			// and Statements below work the same way through their own fromXML.
			for (Object obj : e.getChild("Conditions").getChildren()) { //$NON-NLS-1$
				conditions.add(Condition.fromXML((Element)obj));
			}
			a.setConditions(conditions);
		}

		if (e.getChild("Advice") != null) { //$NON-NLS-1$
			Collection<Advice> advice = new ArrayList<Advice>();
			for (Object obj : e.getChild("Advice").getChildren()) { //$NON-NLS-1$
				advice.add(Advice.fromXML((Element)obj));
			}
			a.setAdvice(advice);
		}

		if (e.getChild("Statements") != null) { //$NON-NLS-1$
			Collection<Statement> stmts = new ArrayList<Statement>();
			for (Object obj : e.getChild("Statements").getChildren()) { //$NON-NLS-1$
				stmts.add(Statement.fromXML((Element)obj));
			}
			a.setStatements(stmts);
		}
		return a;
	}

	/**
	 * Scalars are stored as flat keys. Each nested item gets its own child Config named by a
	 * constant, so a repeated name means one child per item. Through the getters, an unset
	 * minorVersion is saved as 0 and an unset includePublicKey as false.
	 */
	public void saveState(Config config) {
		config.set(ISSUER, getIssuer());
		config.set(KEYSTORE_ALIAS, getKeystoreAlias());
		config.set(KEYSTORE_ALIAS_PASSWORD, GeneralUtils.getEncryptedPassword(getKeystoreAliasPassword()));
		config.set(KEYSTORE_NAME, getKeystoreName());
		config.set(MINOR_VERSION, getMinorVersion());
		config.set(ALGORITHM, getSignatureAlgorithm());
		config.set(PUBLIC_KEY, isIncludePublicKey());

		ConditionValidityPeriod validity = getValidityPeriod();
		if (validity != null) {
			Config child = new SimpleXMLConfig(VALIDITY);
			validity.saveState(child);
			config.addChild(child);
		}

		Collection<Advice> adv = getAdvice();
		if (adv != null) {
			for (Advice a: adv) {
				Config child = new SimpleXMLConfig(ADVICE);
				a.saveState(child);
				config.addChild(child);
			}
		}

		Collection<Condition> conds = getConditions();
		if (conds != null) {
			for (Condition cond : conds) {
				Config child = new SimpleXMLConfig(CONDITION);
				cond.saveState(child);
				config.addChild(child);
			}
		}

		Collection<Statement> stmts = getStatements();
		if (stmts != null) {
			for (Statement stmt : stmts) {
				Config child = new SimpleXMLConfig(STATEMENT);
				stmt.saveState(child);
				config.addChild(child);
			}
		}
	}

	/**
	 * Overwrites every scalar: a missing key gives null, 0 or false. Each collection is replaced
	 * by a new list, which may be empty, and is never merged into the old one.
	 */
	public void restoreState(Config config) {
		setIncludePublicKey(config.getBoolean(PUBLIC_KEY, false));
		setIssuer(config.getString(ISSUER, null));
		setKeystoreAlias(config.getString(KEYSTORE_ALIAS, null));
		// Saved encrypted, as in the XML form; a plain value is taken as it stands.
		setKeystoreAliasPassword(CryptUtils.decrypt(config.getString(KEYSTORE_ALIAS_PASSWORD, null)));
		setKeystoreName(config.getString(KEYSTORE_NAME, null));
        setMinorVersion(config.getInt(MINOR_VERSION, 0));
        setSignatureAlgorithm(config.getInt(ALGORITHM,0));

        // saveState writes at most one validity child, so a single lookup is enough.
        Config vcpConfig = config.getChild(VALIDITY);
        if (vcpConfig != null) {
        	ConditionValidityPeriod cvp = new ConditionValidityPeriod();
        	cvp.restoreState(vcpConfig);
        	setValidityPeriod(cvp);
        }

        Iterator<Config> advIter = config.getChildrenCalled(ADVICE).iterator();
        Collection<Advice> adviceList = new ArrayList<Advice>();
        while (advIter.hasNext()) {
        	Config advConfig = advIter.next();
        	Advice advice = new Advice();
        	advice.restoreState(advConfig);
        	adviceList.add(advice);
        }
        setAdvice(adviceList);

        Iterator<Config> condIter = config.getChildrenCalled(CONDITION).iterator();
        Collection<Condition> condList = new ArrayList<Condition>();
        Condition condition;
        while (condIter.hasNext()) {
        	Config condConfig = condIter.next();
        	// The TYPE marker written by each condition's saveState chooses the class. A child
        	// with no type, or an unknown one such as "x", is skipped without error.
        	String type = condConfig.getString(TYPE, null);
        	if (type == null) {
        		continue;
        	}
        	if (type.equals(DNC_CONDITION)) {
        		condition = new DoNotCacheCondition();
        	}
        	else if (type.equals(AR_CONDITION)) {
        		condition = new AudienceRestrictionCondition();
        	}
        	else {
        		continue;
        	}
        	condition.restoreState(condConfig);
        	condList.add(condition);
        }
        setConditions(condList);

        Iterator<Config> stmtIter = config.getChildrenCalled(STATEMENT).iterator();
        Collection<Statement> stmtList = new ArrayList<Statement>();
        Statement statement;
        while (stmtIter.hasNext()) {
        	Config stmtConfig = stmtIter.next();
        	// Statements are dispatched the same way, with three known markers. Other children are
        	// dropped.
        	String type = stmtConfig.getString(TYPE, null);
        	if (type == null) {
        		continue;
        	}
        	if (type.equals(ATTR_STATEMENT)) {
        		statement = new AttributeStatement();
        	}
        	else if (type.equals(AUTHENTICATION_STATEMENT)) {
        		statement = new AuthenticationStatement();
        	}
        	else if (type.equals(AUTHORIZATION_STATEMENT)) {
        		statement = new AuthorizationDecisionStatement();
        	}
        	else {
        		continue;
        	}
        	statement.restoreState(stmtConfig);
        	stmtList.add(statement);
        }
        setStatements(stmtList);
	}
}
