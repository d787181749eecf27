/*
 * Builds a sample SOAP envelope, parses it into a namespace-aware DOM and configures a user-name
 * token action and a binary token action. Both actions and any key store details go to
 * WSSecurityActionProcessor, and docToString then renders the same document as indented text for
 * the console. The key store is used only when exactly three arguments are given.
 */
package com.talnoro;

import com.talnoro.security.utils.GHSecurityException;
import com.talnoro.utils.xml.XMLUtils;
import com.talnoro.wsSecurity.KeyStoreType;
import com.talnoro.wsSecurity.SecurityInfo;
import com.talnoro.wsSecurity.WSSecurityActionProcessor;
import com.talnoro.wsSecurity.action.BinaryTokenAction;
import com.talnoro.wsSecurity.action.IllegalReferenceException;
import com.talnoro.wsSecurity.action.SecurityAction;
import com.talnoro.wsSecurity.action.UserNameTokenAction;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Standalone driver that applies a user-name token and a binary token to a sample SOAP envelope,
 * then prints the resulting document. Its arguments are the JKS key store file, its password and
 * the key alias that the binary token takes from the key store "myKeys".
 */
public class Test
{
	public static void main( String[] args )
	{
		// The soapenv and web prefixes are declared on the root element, so the namespace-aware
		// parser below can resolve every prefixed element in the envelope.
		String payload = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:web='http://microsoft.com/webservices/'>" +
		         "<soapenv:Header/>" +
		         "<soapenv:Body>" +
		         "   <web:GetPrimeNumbers>" +
		         "      <web:max>10</web:max>" +
		         "   </web:GetPrimeNumbers>" +
		         "</soapenv:Body>" +
		         "</soapenv:Envelope>";
		try {
			UserNameTokenAction token = new UserNameTokenAction();
			token.setName("test");
			token.setUsername("user");
			token.setPassword("secret");
			// These three flags are all false, which keeps the token's optional features switched
			// off for this run.
			token.setDigested(false);
			token.setNonced(false);
			token.setCreated(false);
			token.setActor("fred");
			token.setMustUnderstand(false);

			BinaryTokenAction bToken = new BinaryTokenAction();
			bToken.setName("wibble");
			bToken.setActor("Fred's mate");
			bToken.setKeyStoreName("myKeys");
			// The alias and the SecurityInfo entry below are set only when there are exactly three
			// arguments. With none, or any other count, the binary token has no alias and the
			// processor gets an empty array, not a key store.
			if (args.length == 3) {
				bToken.setAlias(args[2]);
			}

			InputSource s = new InputSource(new StringReader(payload));
			DocumentBuilderFactory factory =
			     DocumentBuilderFactory.newInstance();
			// Without namespace awareness the DOM records only prefixed names and no namespace
			// URIs, so namespace-based lookups of the envelope's Header or Body would not match.
			factory.setNamespaceAware(true);
			Document soapDocument = factory.newDocumentBuilder().parse(s);

			// The lambda returns each URL unchanged. The output printed later comes from this same
			// soapDocument instance, so it reflects whatever the processor writes into it.
			WSSecurityActionProcessor wsec = new WSSecurityActionProcessor(url -> url, soapDocument);

			// The array holds the user-name token first and the binary token second.
			SecurityAction[] actions = { token,
										 bToken
			};
			// Without arguments an empty array is passed rather than null.
			SecurityInfo[] securityInfo = args.length == 3
					? new SecurityInfo[] { new SecurityInfo("myKeys", new File(args[0]), KeyStoreType.JKS, args[1]) }
					: new SecurityInfo[0];
			wsec.applyActionList(actions, securityInfo);

			System.out.println(docToString(soapDocument));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (IllegalReferenceException e) {
			e.printStackTrace();
		} catch (GHSecurityException e) {
			e.printStackTrace();
		} catch (WSSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the whole DOM with indentation through a transformer from XMLUtils. On a
	 * configuration or transform failure it returns the exception message instead, so a caller
	 * always receives a string and cannot tell output from error by type.
	 */
	public static String docToString( Document doc )
	{
		try
		{
			Transformer transformer = XMLUtils.newTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The StringWriter buffers the serialised text, and getWriter().toString() later
			// returns all of it.
			StreamResult result = new StreamResult( new StringWriter() );
	    	Source source = new DOMSource( doc );
	    	transformer.transform( source, result );
	    	return result.getWriter().toString();
		}

		catch(TransformerConfigurationException e)
		{
	    	return e.getMessage();
		}

		catch(TransformerFactoryConfigurationError e)
		{
			return e.getMessage();
		}

		catch(TransformerException e)
		{
			return e.getMessage();
		}
	}
}
