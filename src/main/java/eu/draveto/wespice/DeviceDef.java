package eu.draveto.wespice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The device of a library circuit folder: its type (Corner, from the instType of Symbol.sys) and,
 * for devices with models, the .MODEL card of the instance's model name from the folder's
 * Models.sys. Models.sys holds .MODEL cards; a ".LIB TYP", ".LIB MIN" or ".LIB MAX" line starts
 * the cards of that model corner, and cards before the first .LIB line serve every corner.
 */
class DeviceDef {
    /** the three model corners, in the order of the radio buttons of the Model corners dialog */
    static final String[] cornerValues = {"TYP", "MIN", "MAX"};
    /**
     * The first corner, TYP, is the default.
     */
    static final String DEFAULT_CORNER = cornerValues[0];
    /** one DEFAULT_CORNER per Corner */
    static String[] defaultCorners = new String[Corner.values().length];
    static {
        // defaultCorners is indexed by Corner.ordinal(), so every device type starts at TYP.
        Arrays.fill(defaultCorners, DEFAULT_CORNER);
    }
    /** source waveforms, index 0 meaning none */
    static final String[] SOURCE_FUNCTIONS = {"none", "SIN", "PULSE", "EXP", "PWL", "SFFM"};
    /** argument labels of each source waveform; "!" marks the growable PWL time/value list */
    static final String[][] SOURCE_PARAMS = {
            {},
            {"Offset", "Amplitude", "Frequency [Hz]", "Delay [s]", "Damping [1/s]"},
            {"Initial value", "Pulsed value", "Delay [s]", "Rise time [s]", "Fall time [s]", "Pulse width [s]", "Period [s]"},
            {"Initial value", "Pulsed value", "Rise delay [s]", "Rise tau [s]", "Fall delay [s]", "Fall tau [s]"},
            {"Time 1 [s]", "Value 1", "!"},
            {"Offset", "Amplitude", "Carrier freq. [Hz]", "Modulation index", "Signal freq. [Hz]"}};

    Corner corner;
    String modelName;
    /** "*  " and where the model card came from, and the card with its continuation lines joined */
    String commentLine, modelLine;
    String cir;

    /** Device types that take a .MODEL card; NONE takes none and has no corner choice. */
    enum CornerKind {
        NONE(""),
        DIODE("Diode models", "Typical", "Min IS", "Max IS"),
        BJT("Bipolar transistor models", "Typical", "Min hFE", "Max hFE"),
        MOS("MOSFET models", "Typical", "Slow", "Fast");

        final String description;
        final String[] labels;

        CornerKind(String description, String... labels) {
            this.description = description;
            this.labels = labels;
        }
    }

    /**
     * Device types, named by their SPICE element letter, which is the instance name prefix; X is a
     * subcircuit. Each parameter is written as rule, format, name and label: rule '%' mandatory
     * instance reference, '*' mandatory, '<' needs the nearest earlier non-'<' parameter, '?'
     * alternative to an adjacent '?', '-' optional; format '=' NAME=v, '#' v, ':' NAME v.
     */
    enum Corner {
        X("subcircuit", CornerKind.NONE, false, ""),
        V("voltage source", CornerKind.NONE, true, "P N", "-:DC DC value [V]", "-:AC AC magnitude [V]", "<#ACP AC phase [deg]"),
        I("current source", CornerKind.NONE, true, "P N", "-:DC DC value [A]", "-:AC AC magnitude [A]", "<#ACP AC phase [deg]"),
        R("resistor", CornerKind.NONE, false, "P N", "*#R Resistance [Ohm]"),
        C("capacitor", CornerKind.NONE, false, "P N", "*#C Capacitance [F]", "-=IC Initial voltage [V]"),
        L("inductor", CornerKind.NONE, false, "P N", "*#IND Inductance [H]", "-=IC Initial current [A]"),
        K("inductor coupling", CornerKind.NONE, false, "", "%#L1 Inductor 1", "%#L2 Inductor 2", "*#K Coupling factor"),
        F("current controlled current source", CornerKind.NONE, false, "P N", "%#SRC Sensing V source", "*#GAIN Current gain"),
        D("diode", CornerKind.DIODE, false, "A K", "*#MODEL Model"),
        Q("bipolar transistor", CornerKind.BJT, false, "C B E", "*#MODEL Model"),
        M("MOSFET", CornerKind.MOS, false, "D G S B", "*#MODEL Model", "-=W Width [m]", "-=L Length [m]");

        final String label;
        final CornerKind kind;
        final boolean source;
        /** netlist pin order, expanded by SymbolDrawing.expandTemplate */
        final String[] pinTemplates;
        final int paramCount;
        final String[] paramNames, paramLabels;
        final char[] paramRules, paramFormats;

        Corner(String label, CornerKind kind, boolean source, String pins, String... params) {
            this.label = label;
            this.kind = kind;
            this.source = source;
            // "".split(" ") would give one empty pin, so an empty pin string gives no pins at all
            // (X and K).
            pinTemplates = pins.length() == 0 ? new String[0] : pins.split(" ");
            paramCount = params.length;
            paramNames = new String[paramCount];
            paramLabels = new String[paramCount];
            paramRules = new char[paramCount];
            paramFormats = new char[paramCount];
            for (int i = 0; i < paramCount; i++) {
                // For example "-:DC DC value [V]" gives rule '-', format ':', name "DC" and label
                // "DC value [V]"; a parameter string without a space after its name makes
                // substring throw.
                paramRules[i] = params[i].charAt(0);
                paramFormats[i] = params[i].charAt(1);
                int sp = params[i].indexOf(' ');
                paramNames[i] = params[i].substring(2, sp);
                paramLabels[i] = params[i].substring(sp + 1);
            }
        }

        /** XSPICE code models (prefix "A") have names longer than one element letter. */
        boolean isCodeModel() {
            // Every constant listed here has a one letter name, so this is false for all of them.
            return name().length() > 1;
        }

        String[] functionNames() {
            return source ? SOURCE_FUNCTIONS : new String[0];
        }

        int functionIndex(String function) {
            // -1 for an unknown waveform, and always -1 for a device that is not a source.
            return Arrays.asList(functionNames()).indexOf(function);
        }

        String functionName(int index) {
            return functionNames()[index];
        }

        String[] functionParams(int index) {
            // The index is not checked against source; SOURCE_PARAMS runs parallel to
            // SOURCE_FUNCTIONS.
            return SOURCE_PARAMS[index];
        }

        String label() {
            return label;
        }

        String getDescription() {
            return kind.description;
        }

        String[] cornerLabels() {
            return kind.labels;
        }

        static int cornerIndex(String value) {
            // -1 when value is not one of cornerValues.
            return Arrays.asList(cornerValues).indexOf(value);
        }
    }

    /**
     * The device of circuit folder cir; with a model name, its card for the model corner that
     * corners gives for the device type.
     */
    DeviceDef(String cir, String modelName, String[] corners) {
        this.cir = cir;
        this.modelName = modelName;
        // A Symbol.sys without instType gives X; an instType that names no Corner makes valueOf
        // throw.
        corner = Corner.valueOf(LibraryFiles.readJson(LibraryFiles.joinProjectPath(cir, "Symbol.sys")).optString("instType", "X"));
        // Without a model kind or a model name, modelLine stays null and hasModel is false.
        if (corner.kind == CornerKind.NONE || modelName == null || modelName.length() == 0) return;
        // corners must hold one entry per Corner, by ordinal, like defaultCorners.
        String want = corners[corner.ordinal()];
        String section = null;
        ArrayList<String> lines = LibraryFiles.readNetlist(cir + "/Models.sys", false);
        for (int i = 0; i < lines.size(); i++) {
            // '(' splits too, so ".MODEL D1(IS=1e-14)" yields D1; a line that starts with blanks
            // gives an empty first token and is skipped.
            String[] tok = lines.get(i).split("[ \t(]+");
            // The model name is matched in upper case, so cards must name it in upper case:
            // "1n4148" finds ".MODEL 1N4148". A card before the first .LIB counts only if no card
            // has matched yet; a later card in the wanted section replaces it.
            if (tok[0].equals(".LIB") && tok.length > 1) {
                // Any word after .LIB starts a section, not only TYP, MIN or MAX.
                section = tok[1];
            } else if (tok[0].equals(".MODEL") && tok.length > 1 && tok[1].equals(modelName.toUpperCase(Locale.US))
                    && (section == null ? modelLine == null : section.equals(want))) {
                commentLine = "*  " + cir + "/Models.sys" + (section == null ? "" : " " + section);
                modelLine = lines.get(i);
                // Continuation lines lose their '+' and join with one space; i moves past them, so
                // they are never read as cards.
                while (i + 1 < lines.size() && lines.get(i + 1).startsWith("+")) {
                    modelLine += " " + lines.get(++i).substring(1).trim();
                }
            }
        }
    }

    boolean hasModel() {
        return modelLine != null;
    }

    /** model names of the folder's Models.sys, for the MODEL popup */
    ArrayList<String> availableModels() {
        ArrayList<String> names = new ArrayList<>();
        for (String line : LibraryFiles.readNetlist(cir + "/Models.sys", false)) {
            String[] tok = line.split("[ \t(]+");
            // Names are kept as written and listed once, even when several corners define them.
            if (tok[0].equals(".MODEL") && tok.length > 1 && !names.contains(tok[1])) names.add(tok[1]);
        }
        return names;
    }
}
