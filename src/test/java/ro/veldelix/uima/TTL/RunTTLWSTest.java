package ro.veldelix.uima.TTL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

public class RunTTLWSTest {
    @BeforeClass
    public static void startService() throws Exception {
        TTLStandIn.start();
    }

    @Test
    public void conversionTurnsNonAsciiIntoSGML() throws Exception {
        RunTTLWS run = new RunTTLWS("ro");
        assertEquals("m&#226;ncat &#259;la", run.callTTLConversion(RunTTLWS.callUTF8toSGML, "mâncat ăla"));
    }

    @Test
    public void taggerReturnsOneTaggedLinePerToken() throws Exception {
        RunTTLWS run = new RunTTLWS("en");
        String reply = run.callTTLWebService(RunTTLWS.callPOSTagger, "John\r\nruns\tVERB\r\n42\r\n");
        assertEquals("John\tPROPN\nruns\tVERB\n42\tNUM\n", reply);
    }

    @Test
    public void languageChoiceAcceptsOnlyListedSpellings() throws Exception {
        for (String lang : new String[] {"English", "en", "rum", "RO", "fre", "French"})
            new RunTTLWS(lang);
        assertThrows(Exception.class, () -> new RunTTLWS("ENGLISH"));
        assertThrows(Exception.class, () -> new RunTTLWS("de"));
    }

    @Test
    public void operationTheServiceLacksGivesEmptyString() throws Exception {
        RunTTLWS run = new RunTTLWS("fr");
        assertEquals("", run.callTTLWebService("NoSuchOperation", "x"));
        assertEquals("", run.callTTLConversion("NoSuchOperation", "x"));
    }
}
