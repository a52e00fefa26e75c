/*
 * Wraps a SOAP 1.1 text-processing service behind two string-in, string-out calls. The constructor
 * maps many spellings of English, Romanian and French to a two-letter code kept in runLanguage;
 * callTTLWebService sends that code with the text, while callTTLConversion sends the text alone.
 * Both methods build a request whose body element is named after the method constant, call
 * TTLEndPoint, and pass the reply to printSoapMessage, which serializes and prints it. The text is
 * then parsed into a DOM that refuses DTDs, and an XPath under <method>Response picks out the
 * result string.
 */
package ro.veldelix.uima.TTL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Client for the TTL SOAP service. Every call opens a new connection to TTLEndPoint and closes it
 * after the call. A call that fails throws RuntimeException; other caught failures are only printed
 * as stack traces, so callers get "" instead of an exception.
 */
public class RunTTLWS {
    /**
     * Each constant becomes the local name of the request's body element, and the reply is looked
     * up under the same name plus "Response"; for example, "Tagger" is read back from
     * TaggerResponse.
     */
    public final static String callSentenceSplitter = "SentenceSplitter";
    public final static String callTokenizer = "Tokenizer";
    public final static String callPOSTagger = "Tagger";
    public final static String callLemmatizer = "Lemmatizer";
    public final static String callChunker = "Chunker";
    /**
     * POSTagger passes this name to callTTLConversion to turn each token's covered text into SGML
     * before tagging.
     */
    public final static String callUTF8toSGML = "UTF8toSGML";
    public final static String callSGMLtoUTF8 = "SGMLtoUTF8";
    
    /**
     * The normalized codes that the constructor stores in runLanguage and that callTTLWebService
     * sends as the lang element.
     */
    public final static String ENGLISH = "en";
    public final static String ROMANIAN = "ro";
    public final static String FRENCH = "fr";
    
	/**
	 * Read once, when the class is initialized, so setting the ttl.endpoint system property after
	 * RunTTLWS has loaded has no effect.
	 */
	public final static  String TTLEndPoint = System.getProperty("ttl.endpoint", "http://ws.ttl.example:8080/pdk/ttlws");
    
	/**
	 * Assigned only in the constructor and always one of the three codes above, because any other
	 * input throws.
	 */
	private String runLanguage;	
	
	/**
	 * Matching is exact and case-sensitive against the listed spellings: "Romanian" and "rum"
	 * become "ro", but "ROMANIAN" or "en-US" throw. A null lang fails at lang.equals with a
	 * NullPointerException.
	 */
	public RunTTLWS(String lang) throws Exception {
		if(lang.equals("English") || lang.equals("english") || lang.equals("eng") ||
		   lang.equals("Eng") || lang.equals("ENG") || lang.equals("en") || 
		   lang.equals("EN") || lang.equals("En"))
		{
			runLanguage = ENGLISH;
		}
		else if(lang.equals("Romanian") || lang.equals("romanian") || lang.equals("rom") ||
		        lang.equals("Rom") || lang.equals("ROM") || lang.equals("rum") ||
		        lang.equals("Rum") || lang.equals("RUM") || lang.equals("ro") ||
		        lang.equals("RO") || lang.equals("Ro"))
		{
			runLanguage = ROMANIAN;
		}
		else if(lang.equals("French") || lang.equals("french") || lang.equals("FRA") ||
				lang.equals("fra") || lang.equals("Fra") || lang.equals("FRE") ||
				lang.equals("fre") || lang.equals("Fre") || lang.equals("fr") ||
				lang.equals("FR") || lang.equals("Fr"))
		{
			runLanguage = FRENCH;
		}
		else// THROW EXCEPTION
		{
			// POSTagger catches this, prints it and returns at once, so no token in the document
			// is tagged.
			throw new Exception("RunTTLWS::RunTTLWS: unsupported language '" + lang + "' !"); 
		}
	}
	
    /**
     * Sends only instr, with no language. Returns the string value of the first child element of
     * <method>Response. Throws RuntimeException if the call fails, and returns "" if the reply
     * cannot be parsed or evaluated.
     */
    public String callTTLConversion(String method, String inputtext)
    {
        // Stays "" when there is no response or when parsing or the XPath step fails.
        String convtext = "";
        SOAPConnectionFactory factory = null;
        try
        {
            factory = SOAPConnectionFactory.newInstance();
        }
        catch(UnsupportedOperationException e){
            e.printStackTrace();
        }
        catch(SOAPException e){
            e.printStackTrace();
        }

        SOAPConnection soapcon = null;
        try
        {
            soapcon = factory.createConnection();                
        }
        catch(SOAPException e){
            e.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // Send SOAP Message to SOAP Server
        URL endpoint = null;
        try
        {
            // The URL is rebuilt from the constant on every call.
            endpoint = new URL(TTLEndPoint);
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }

        SOAPMessage request = null;
        try
        {
            // The envelope declares the xsi, xsd, soapenc and soap prefixes so that the xsi:type
            // attribute added below has a bound prefix.
            MessageFactory mfact = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            request = mfact.createMessage();
            SOAPPart reqPart = request.getSOAPPart();
            // Obtain the SOAP envelope
            SOAPEnvelope reqEnv = reqPart.getEnvelope();
            reqEnv.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            reqEnv.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
            reqEnv.addNamespaceDeclaration("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
            reqEnv.addNamespaceDeclaration("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            SOAPBody reqBody = reqEnv.getBody();
            // create again a body element in order to build the request
            SOAPFactory fact = SOAPFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            // The body element is named after method, with an empty prefix and the service
            // namespace.
            SOAPElement methodelem = fact.createElement(fact.createName(method, "", "http://ws.ttl.example/pdk/ttlws"));
            SOAPElement instrelem = fact.createElement(fact.createName("instr", "", "http://www.w3.org/2001/XMLSchema-instance"));
            // Types the parameter as xsi:type="xsd:string", as SOAP encoding expects.
            instrelem.addAttribute(fact.createName("type", "xsi", ""), "xsd:string");
            // Added as a text node, so characters such as < and & in the input are escaped when
            // the message is serialized.
            instrelem.addTextNode(inputtext);
            methodelem.addChildElement(instrelem);
            reqBody.addChildElement(methodelem);
        }
        catch(SOAPException e){
            e.printStackTrace();
        }
        SOAPMessage response = null;
        try
        {
            // Blocks until the reply arrives; on failure the SOAPException is wrapped and kept as
            // the cause.
            response = soapcon.call(request, endpoint);
        }
        catch(SOAPException e){
            throw new RuntimeException("RunTTLWS::callTTLConversion: " + method + " call failed", e);
        }
        finally
        {
            try
            {
                // Runs in the finally block, so the connection is closed both after a reply and
                // before the RuntimeException propagates.
                soapcon.close();
            }
            catch(SOAPException e){
                e.printStackTrace();
            }
        }

        if(response != null)
        {
            // The reply is turned into text (and printed), then parsed again into a plain DOM for
            // the XPath query.
            String xmlSoapResponse = this.printSoapMessage(response);
            try{
                // A default DocumentBuilderFactory is not namespace-aware, and the XPath
                // expression below uses unprefixed names.
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // refuse DTDs so the response cannot pull in external entities
                docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = docFactory.newDocumentBuilder();
                // getBytes here and new String in printSoapMessage both use the platform default
                // charset.
                Document doc = builder.parse(new ByteArrayInputStream(xmlSoapResponse.getBytes()));

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression expr = xpath.compile("/Envelope/Body/" + method + "Response/*");
                convtext = expr.evaluate(doc);
            }
            catch(SAXException e){
                e.printStackTrace();
            }
            catch(IOException e){
                e.printStackTrace();
            }
            catch(ParserConfigurationException e){
                e.printStackTrace();
            }
            catch(XPathExpressionException e){
                e.printStackTrace();
            }
        }        
        // The result is also "" when the reply has no element under the Response wrapper.
        return convtext;
    }
    
    /**
     * Sends lang (the normalized "en", "ro" or "fr") before instr. Returns the text of
     * <method>Return inside <method>Response. Throws RuntimeException if the call fails, and
     * returns "" if parsing or evaluation fails.
     */
    public String callTTLWebService(String method, String inputtext)
    {
        // Stays "" when there is no response or when parsing or evaluation fails.
        String returntext = "";
        SOAPConnectionFactory factory = null;
        try
        {
            factory = SOAPConnectionFactory.newInstance();
        }
        catch(UnsupportedOperationException e){
            e.printStackTrace();
        }
        catch(SOAPException e){
            e.printStackTrace();
        }

        SOAPConnection soapcon = null;
        try
        {
            soapcon = factory.createConnection();                
        }
        catch(SOAPException e){
            e.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // Send SOAP Message to SOAP Server
        URL endpoint = null;
        try
        {
            endpoint = new URL(TTLEndPoint);
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }

        SOAPMessage request = null;
        try
        {
            MessageFactory mfact = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            request = mfact.createMessage();
            SOAPPart reqPart = request.getSOAPPart();
            // Obtain the SOAP envelope
            SOAPEnvelope reqEnv = reqPart.getEnvelope();
            reqEnv.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            reqEnv.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
            reqEnv.addNamespaceDeclaration("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
            reqEnv.addNamespaceDeclaration("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            SOAPBody reqBody = reqEnv.getBody();
            // create again a body element in order to build the request
            SOAPFactory fact = SOAPFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            SOAPElement methodelem = fact.createElement(fact.createName(method, "", "http://ws.ttl.example/pdk/ttlws"));
            // Both parameters are children of the method element, appended lang first, then instr.
            SOAPElement langelem = fact.createElement(fact.createName("lang", "", "http://www.w3.org/2001/XMLSchema-instance"));
            SOAPElement instrelem = fact.createElement(fact.createName("instr", "", "http://www.w3.org/2001/XMLSchema-instance"));
            langelem.addAttribute(fact.createName("type", "xsi", ""), "xsd:string");
            instrelem.addAttribute(fact.createName("type", "xsi", ""), "xsd:string");
            // Always the normalized code chosen at construction, never the caller's raw language
            // string.
            langelem.addTextNode(this.runLanguage);
            instrelem.addTextNode(inputtext);
            methodelem.addChildElement(langelem);
            methodelem.addChildElement(instrelem);
            reqBody.addChildElement(methodelem);
        }
        catch(SOAPException e){
            e.printStackTrace();
        }
        SOAPMessage response = null;
        try
        {
            // The failure is rethrown unchecked with the method name in the message; POSTagger
            // does not catch it, so it ends that document's processing.
            response = soapcon.call(request, endpoint);
        }
        catch(SOAPException e){
            throw new RuntimeException("RunTTLWS::callTTLWebService: " + method + " call failed", e);
        }
        finally
        {
            try
            {
                // Closed in the finally block whether the call succeeded or threw.
                soapcon.close();
            }
            catch(SOAPException e){
                e.printStackTrace();
            }
        }

        if(response != null)
        {
            String xmlSoapResponse = this.printSoapMessage(response);
            try{
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // refuse DTDs so the response cannot pull in external entities
                docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = docFactory.newDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(xmlSoapResponse.getBytes()));

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                // For "Tagger" this reads /Envelope/Body/TaggerResponse/TaggerReturn. POSTagger
                // splits the result into lines, then splits each line on whitespace and uses the
                // second field as the tag only when a line has exactly two fields.
                XPathExpression expr = xpath.compile("/Envelope/Body/" + method + "Response/" + method + "Return");
                returntext = expr.evaluate(doc);
            }
            catch(SAXException e){
                e.printStackTrace();
            }
            catch(IOException e){
                e.printStackTrace();
            }
            catch(ParserConfigurationException e){
                e.printStackTrace();
            }
            catch(XPathExpressionException e){
                e.printStackTrace();
            }
        }
        return returntext;
    }
    
    /**
     * Return the response SOAP serialized to a string. Print it on console
     * also.
     * @param message the soap message to serialize
     * @return the serialized SOAP message string
     */
    private String printSoapMessage(SOAPMessage message){
        // Holds the whole serialized message in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // If writing fails part-way, whatever reached out is still returned, and the caller's
            // parse of that text decides the result.
            message.writeTo(out);
        }
        catch(SOAPException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        // Decoded with the platform default charset.
        String xmlString = new String(out.toByteArray());
        // Every response is printed to standard output in full, once per service call.
        System.out.println(xmlString);
        return xmlString;
    }
}
