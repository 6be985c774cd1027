/*
 * Collects text messages grouped under string keys and renders them as plain text, HTML
 * paragraphs, a flat list or a file. Each key's messages live as one list stored in an
 * RvConfigurationManager. logMessage creates that list on first use and then appends to it. Every
 * reader casts stored values back to a list of strings, so nothing else may be stored in the
 * manager. Output order follows the manager's iterable entry set, except in writeDefinedKeys.
 */
package util.orga;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Message handler with functionalities for messages in HTML.
 */
public class RvMessageManager
{
    // A few defined keys
    public static final String KEY_INFOS = new RvTranslation("RvMessageManager.ttc.keyinfos").toString();
    /**
     * These key texts are resolved through RvTranslation once, when the class is initialised, so
     * the stored keys are the translated strings.
     */
    public static final String KEY_STATISTIQUES = new RvTranslation("RvMessageManager.ttc.keystats").toString();
    public static final String KEY_RULES = new RvTranslation("RvMessageManager.ttc.keyrules").toString();
    public static final String KEY_ERROR = new RvTranslation("RvMessageManager.ttc.keyerror").toString();

    /**
     * Maps each key to its list of messages; it is created once in the constructor and emptied by
     * clear, not replaced.
     */
    @NotNull
    private RvConfigurationManager manager;

    public RvConfigurationManager getManager()
    {
        return manager;
    }

    public int nbMessages()
    {
        // Counts the items the manager holds, which is one per key, so two messages under one key
        // still give 1.
        return manager.nbConfigurationItems();
    }

    public boolean isEmpty()
    {
        if (nbMessages() == 0) {
            return true;
        }
        return false;
    }

    private boolean verbose = false;

    public void setVerbose(boolean value)
    {
        verbose = value;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public RvMessageManager()
    {
        manager = new RvConfigurationManager();
    }

    public synchronized void logMessage(String key, String msg)
    {
        // The first message for a key creates and stores a new list. Later calls append to that
        // same list object, so it is not stored again; logging "x" then "y" under "A" leaves [x,
        // y].
        List<String> allMsgForThisKey = (ArrayList<String>) manager.getConfigurationItem(key);
        if (allMsgForThisKey == null) {
            allMsgForThisKey = new ArrayList<>();
            manager.setConfigurationItem(key, allMsgForThisKey);
        }

        allMsgForThisKey.add(msg);
    }

    public String getMessagesAsString(String key)
    {
        ArrayList<String> allMsgForThisKey = (ArrayList<String>) manager.getConfigurationItem(key);
        if (allMsgForThisKey == null) {
            // A missing key gives an empty string, never null; found messages are joined by
            // newlines with no trailing newline.
            return "";
        }
        return String.join("\n", allMsgForThisKey);
    }

    public String getAllMessagesAsString()
    {
        if (manager.nbConfigurationItems() == 0) {
            // With no keys this returns null, whereas getAllMessages returns an empty list.
            return null;
        }
        StringBuilder globalRes = new StringBuilder();
           Set<Map.Entry<Object, Object>> set = manager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {

            String key = (String) entry.getKey();
            if (key == null) {
                continue;
            }

            String str = "";
            ArrayList<String> allMsgForThisKey = (ArrayList<String>) entry.getValue();
            // A key stored with a null list still gets its header line, just with an empty body.
            if (allMsgForThisKey != null) {
                str = String.join("\n", allMsgForThisKey);
            }

            // The blank-line separator is only added between sections, so A with [x, y] and B with
            // [z] give "A :\nx\ny\n\nB :\nz".
            if (globalRes.length() != 0) {
                globalRes.append("\n\n");
            }
            globalRes.append(key + " :" + "\n");
            globalRes.append(str);
        }
        return globalRes.toString();
    }

    @NotNull
    public List<String> getAllMessages()
    {
        ArrayList<String> globalRes = new ArrayList<>();
        if (manager.nbConfigurationItems() == 0) {
            return globalRes;
        }

        Set<Map.Entry<Object, Object>> set = manager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            String key = (String) entry.getKey();
            if (key == null) {
                continue;
            }

            ArrayList<String> allMsgForThisKey = (ArrayList<String>) entry.getValue();
            // Messages from all keys are concatenated in entry order and the keys themselves are
            // dropped.
            globalRes.addAll(allMsgForThisKey);
        }
        return globalRes;
    }

    @NotNull
    public List<String> getMessages(@Nullable String sKey)
    {
        List<String> globalRes = (List<String>) manager.getConfigurationItem(sKey);
        return (globalRes == null) ? new ArrayList<>() : globalRes;
    }

    public boolean hasMessages(@Nullable String sKey)
    {
        if (manager.getConfigurationItem(sKey) != null) {
            return true;
        }
        return false;
    }

    public String getAllMessagesAsString(String prefix, boolean bIsHTML)
    {
        if (manager.nbConfigurationItems() == 0) {
            return null;
        }

        String globalRes = "";
        Set<Map.Entry<Object, Object>> set = manager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {

            String key = (String) entry.getKey();
            if (key == null) {
                continue;
            }

            String str = "";
            ArrayList<String> allMsgForThisKey = (ArrayList<String>) entry.getValue();
            if (allMsgForThisKey != null) {
                if (bIsHTML) {
                    for (String msg : allMsgForThisKey) {
                        // In HTML mode each message becomes its own paragraph, so prefix "- " and
                        // [x, y] give "<p>- x</p><p>- y</p>".
                        str = str + "<p>" + ((prefix != null) ? prefix : "") + msg + "</p>";

                    }
                }
                else {
                    // The prefix goes before the first message and after every joining newline, so
                    // prefix "- " and [x, y] give "- x\n- y".
                    str = (((prefix != null) ? prefix : "") + String.join("\n" + ((prefix != null) ? prefix : ""), allMsgForThisKey));
                }
            }

            if (!globalRes.equals("")) {
                // Sections after the first are separated by two empty paragraphs in HTML or by a
                // blank line in text.
                globalRes += ((bIsHTML) ? "<p></p><p></p>" : "\n\n");
            }
            if (bIsHTML) {
                globalRes += "<p>" + ((prefix != null) ? prefix : "") + key + " :" + "</p>";
            }
            else {
                globalRes += ((prefix != null) ? prefix : "") + key + " :" + "\n";
            }
            globalRes += str;
        }
        return globalRes;
    }

    public void clear()
    {
        manager.removeAllConfigurationItems();
    }

    /**
     * Write all keys and messages.
     *
     * @param filename for output
     */
    public boolean writeAllKeys(String filename)
    {
        try (FileWriter outFile = new FileWriter(filename);
             PrintWriter out = new PrintWriter(outFile)) {
            // A null key filter makes write output every key.
            return write(out, null);
        }
        catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Write the standard keys Informations, Statistiques, Regles and Erreurs.
     *
     * @param filename for output
     */
    public boolean writeDefinedKeys(String filename)
    {
        boolean success = false;
        try (FileWriter outFile = new FileWriter(filename);
             PrintWriter out = new PrintWriter(outFile)) {
            // The keys are written in this fixed order whatever the map order, each call scanning
            // all entries for its key. A false result stops the remaining keys. If the file cannot
            // be opened, the exception is logged and false is returned.
            success = write(out, KEY_INFOS);
            if (success) {
                success = write(out, KEY_ERROR);
            }
            if (success) {
                success = write(out, KEY_RULES);
            }
            if (success) {
                success = write(out, KEY_STATISTIQUES);
            }
        }
        catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return success;
    }

    private boolean write(PrintWriter out, String onlykey)
    {
          Set<Map.Entry<Object, Object>> set = manager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            String key = (String) entry.getKey();
            if (key == null) {
                continue;
            }
            // With a filter, only the entry whose key equals it is written; all others are
            // skipped.
            if ((onlykey != null) && !key.equals(onlykey)) {
                continue;
            }

            List<String> allMsgForThisKey = (List<String>) entry.getValue();
            // Unlike getAllMessagesAsString, a key with a null list is left out entirely, header
            // included. Each written key ends with an empty line.
            if (allMsgForThisKey != null) {
                out.println(key + " :");
                for (String str : allMsgForThisKey) {
                    out.println(str);
                }
                out.println("");
            }
        }
          return true;
    }
}
