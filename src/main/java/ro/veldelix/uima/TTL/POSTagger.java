package ro.veldelix.uima.TTL;

import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.ixnomex.shared.syntactic.RichToken;
import org.ixnomex.shared.syntactic.Sentence;

/**
 * Sets the POS string of every RichToken inside each Sentence, with one TTL Tagger call per
 * sentence.
 */
public class POSTagger extends JCasAnnotator_ImplBase {
    public void process(JCas jcas) throws AnalysisEngineProcessException {
        ////// call TTL web service POS processing
        // instantiate our TTLWS library
        RunTTLWS run = null;
        try
        {
            // An unsupported or null language makes this throw, and the CAS is then left untagged.
            run = new RunTTLWS(jcas.getDocumentLanguage());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
        
        // access the sentences in the CAS
        AnnotationIndex sentencesIdx = jcas.getAnnotationIndex (Sentence.type);
        // access the tokens in the CAS
        AnnotationIndex tokensIdx = jcas.getAnnotationIndex (RichToken.type);
        // call the TTL web service once per sentence
        FSIterator sentencesIt = sentencesIdx.iterator();
        // take sentence per sentence
        while(sentencesIt.hasNext())
        {
            Annotation crtsentence = (Annotation)sentencesIt.next();
            FSIterator tokensIt = tokensIdx.subiterator(crtsentence);
            // for all the tokens in the current sentence
            String taggerSgmlLines = "";
            while(tokensIt.hasNext())
            {
                RichToken crttoken = (RichToken)tokensIt.next();
                // convert form to SGML
                String tokenSgmlString = run.callTTLConversion(run.callUTF8toSGML, crttoken.getCoveredText());
                // The tagger input has one token per line, and reply lines are split on
                // whitespace, so inner spaces become underscores: "New York" becomes "New_York".
                tokenSgmlString = tokenSgmlString.replaceAll("\\s+", "_");
                String tokenPOS = crttoken.getPosString();
                // A literal "null" counts as no tag.
                if(tokenPOS == null || tokenPOS.equals("") || tokenPOS.equals("null"))
                   taggerSgmlLines += tokenSgmlString + "\r\n";
                else
                   taggerSgmlLines += tokenSgmlString + "\t" + tokenPOS + "\r\n";
            }
            // Reply line i goes to token i of this sentence, so the second pass must visit the
            // same tokens in the same order.
            String[] taggedTokens = run.callTTLWebService(run.callPOSTagger, taggerSgmlLines).split("\\r?\\n");
            // redo the loop and the corresponding annotations
            int ttIdx = 0;
            tokensIt = tokensIdx.subiterator(crtsentence);
            while(tokensIt.hasNext())
            {
               RichToken crttoken = (RichToken)tokensIt.next();
               String[] posParts = null;
               // Tokens past the end of the reply, or whose line does not split into exactly two
               // fields, keep their current POS string.
               if(ttIdx < taggedTokens.length) posParts = taggedTokens[ttIdx].split("\\s+");
               if(posParts != null && posParts.length == 2)
                  crttoken.setPosString(posParts[1]);
               ++ttIdx;
            }  
        }
        ////// end TTL webservice      
    }
}
