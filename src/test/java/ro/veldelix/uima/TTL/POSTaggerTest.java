package ro.veldelix.uima.TTL;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.XMLInputSource;
import org.ixnomex.shared.syntactic.RichToken;
import org.junit.BeforeClass;
import org.junit.Test;

public class POSTaggerTest {
    private static AnalysisEngine engine;

    @BeforeClass
    public static void createEngine() throws Exception {
        TTLStandIn.start();
        engine = UIMAFramework.produceAnalysisEngine(UIMAFramework.getXMLParser().parseResourceSpecifier(
            new XMLInputSource(new File("src/main/resources/ro/veldelix/uima/TTL/POSTagger.xml"))));
    }

    /** The README's example: language ro, two sentences, "plecat" already tagged VERB. */
    private static JCas example() throws Exception {
        JCas jcas = engine.newJCas();
        try (InputStream in = new FileInputStream("example/input/example.xmi"))
        {
            XmiCasDeserializer.deserialize(in, jcas.getCas());
        }
        return jcas;
    }

    private static List<String> tagged(JCas jcas) {
        List<String> tokens = new ArrayList<>();
        for (RichToken token : jcas.getAnnotationIndex(RichToken.class))
            tokens.add(token.getCoveredText() + "/" + token.getPosString());
        return tokens;
    }

    @Test
    public void tagsEveryTokenOfEverySentence() throws Exception {
        JCas jcas = example();
        engine.process(jcas);
        assertEquals(Arrays.asList("Ion/PROPN", "a/NOUN", "plecat/VERB", "la/NOUN", "New York/PROPN", "./PUNCT",
            "Am/PROPN", "mâncat/NOUN", "3/NUM", "mere/NOUN", "./PUNCT"), tagged(jcas));
    }

    @Test
    public void emptyOrNullHintIsSentWithoutTag() throws Exception {
        JCas jcas = example();
        List<RichToken> tokens = new ArrayList<>(jcas.getAnnotationIndex(RichToken.class).select().asList());
        tokens.get(0).setPosString("");
        tokens.get(2).setPosString("null");
        engine.process(jcas);
        assertEquals("PROPN", tokens.get(0).getPosString());
        assertEquals("NOUN", tokens.get(2).getPosString());
    }

    @Test
    public void unsupportedLanguageLeavesTokensUntagged() throws Exception {
        JCas jcas = example();
        jcas.setDocumentLanguage("de");
        List<String> before = tagged(jcas);
        engine.process(jcas);
        assertEquals(before, tagged(jcas));
    }
}
