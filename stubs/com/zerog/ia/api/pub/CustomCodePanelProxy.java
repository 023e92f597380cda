// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub),
// not the real one. Written from the callers in 002_pelravex so that they compile and can be run
// by a plain host (an example or a test); the real class comes only with the installer product.
package com.zerog.ia.api.pub;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The panels' view of the running installer: its variables, its services and the abort.
 * Unlike the real installer, {@link #abortInstallation} does not end the process; it only records
 * the abort and its exit code, for the host to act on.
 */
public class CustomCodePanelProxy {

    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

    private final Map<String, String> variables;
    private final Frame frame;
    private volatile boolean aborted;
    private volatile int exitCode;

    /**
     * @param variables the installer variables, by name without the dollar signs
     *                  (for example "LICENSE_KEY")
     * @param frame     the installer's window, returned by {@link GUIAccess#getFrame()}; may be
     *                  null
     */
    public CustomCodePanelProxy(Map<String, String> variables, Frame frame) {
        this.variables = new HashMap<String, String>(variables);
        this.frame = frame;
    }

    /**
     * Replaces every $NAME$ in the text with the value of the variable NAME. A variable that is
     * not defined is left as it is.
     */
    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the host service of the given type: a {@link GUIAccess} for GUIAccess.class, null
     * for any other type.
     */
    public Object getService(Class<?> type) {
        if (type == GUIAccess.class) {
            return (GUIAccess) () -> frame;
        }
        return null;
    }

    /** Records that the installation was aborted with the given exit code. */
    public void abortInstallation(int exitCode) {
        this.exitCode = exitCode;
        this.aborted = true;
    }

    /** Whether {@link #abortInstallation} has been called. */
    public boolean isAborted() {
        return aborted;
    }

    /** The exit code given to {@link #abortInstallation}. */
    public int getExitCode() {
        return exitCode;
    }
}
