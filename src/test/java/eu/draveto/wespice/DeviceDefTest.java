/*
 * Checks netlists built from the built-in libraries copied into a temporary folder. A blank
 * mandatory value on R1 leaves a question mark and sets netlistFailed. A diode's model card comes
 * from the corner chosen for D in Models.sys.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDefTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Circuit start;

    /** Installs the built-in libraries from the asset sources and opens the start sample. */
    @Before
    public void setUp() {
        // Each test gets its own library tree under the JUnit temporary folder.
        LibraryFiles.wespiceDir = tmp.getRoot().getPath() + "/WeSpice";
        LibraryFiles.copyRecursive(new File("src/main/assets/WeSpice"), new File(LibraryFiles.wespiceDir));
        start = new Circuit("/samples/start", false, false);
    }

    @Test
    public void missingMandatoryParameterFailsTheNetlist() {
        for (Circuit.SCI is : start.items) {
            // Keeps the circuit, rotation and name but blanks the model and attributes, so R1 has
            // no value.
            if ("R1".equals(is.instName)) is.setInstance(is.cir, is.rotation, "R1", "", "");
        }
        start.connectNets();
        assertTrue(start.toNetlist(DeviceDef.defaultCorners).contains("R1 IN OUT ?"));
        assertTrue(start.netlistFailed);
    }

    @Test
    public void modelCardComesFromTheChosenCorner() throws Exception {
        start.items.add(start.new SCI(new JSONObject("{\"type\":\"INST\",\"cx\":768,\"cy\":256,"
                + "\"relCir\":\"/syslib/D\",\"instName\":\"D1\",\"instMdl\":\"1n4148\",\"instAttr\":\"MODEL=1n4148\"}")));
        start.connectNets();
        String[] corners = DeviceDef.defaultCorners.clone();
        // Only the D corner is set to MAX; the others keep their defaults.
        corners[DeviceDef.Corner.D.ordinal()] = "MAX";
        ArrayList<String> deck = start.toNetlist(corners);
        assertFalse(start.netlistFailed);
        assertTrue(deck.contains("D1 N1 N2 1n4148"));
        // The card is the line after this comment, which names the model file and the corner.
        int card = deck.indexOf("*  /syslib/D/Models.sys MAX");
        assertEquals(".MODEL 1N4148 D(IS=8N N=1.906 RS=0.5 BV=100 IBV=100U CJO=0.95P VJ=0.869 M=0.03 TT=3.48N)",
                deck.get(card + 1));
    }
}
