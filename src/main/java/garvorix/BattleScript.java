package garvorix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * What the fighters say. Each character has a text file, talk/Name.txt under the base path, of
 * three blocks parted by an empty line: its strike phrases, its lines in the talk before a
 * fight, and its lines in the talk before a friendly meeting. A talk gives the player's and the
 * enemy's lines in turn, the player first.
 */
public final class BattleScript {

    private static final int BLOCK_PHRASES = 0;
    private static final int BLOCK_FIGHT = 1;
    private static final int BLOCK_FRIENDLY = 2;

    private final String basePath;
    private String[] playerPhrases = new String[0];
    private String[] enemyPhrases = new String[0];
    /**
     * The two talks, indexed by turnIndex: 0 fight, 1 friendly.
     */
    private String[][] talks = {new String[0], new String[0]};

    private int scene;
    private String[] lines = new String[0];
    private int lineIndex;

    public BattleScript(String basePath) {
        this.basePath = basePath;
    }

    /**
     * The lines are handed out as text that the caller renders in the speech bubble, so the
     * script keeps no renderer or layout of its own.
     */
    public void setup(TextRenderer textRenderer, int top, int lineSpacing) {
    }

    /**
     * Loads the strike phrases of a character as the player's (side 1) or the enemy's (side 2).
     */
    public void loadPhrases(String name, int side) {
        String[] phrases = readBlocks(name)[BLOCK_PHRASES];
        if (side == 1) {
            playerPhrases = phrases;
        } else {
            enemyPhrases = phrases;
        }
    }

    public void loadDialog(String playerName, String enemyName) {
        String[][] player = readBlocks(playerName);
        String[][] enemy = readBlocks(enemyName);
        talks = new String[][]{
                interleave(player[BLOCK_FIGHT], enemy[BLOCK_FIGHT]),
                interleave(player[BLOCK_FRIENDLY], enemy[BLOCK_FRIENDLY])};
    }

    private static String[] interleave(String[] first, String[] second) {
        Vector talk = new Vector();
        for (int i = 0; i < first.length || i < second.length; i++) {
            if (i < first.length) {
                talk.addElement(first[i]);
            }
            if (i < second.length) {
                talk.addElement(second[i]);
            }
        }
        String[] result = new String[talk.size()];
        talk.copyInto(result);
        return result;
    }

    /**
     * Scene 0 is the talk before a round (turnIndex 0 fight, 1 friendly), 1 the player's phrases
     * and 2 the enemy's. The first line is up.
     */
    public void startScene(int scene, int turnIndex) {
        this.scene = scene;
        if (scene == 0) {
            lines = talks[turnIndex];
        } else if (scene == 1) {
            lines = playerPhrases;
        } else {
            lines = enemyPhrases;
        }
        lineIndex = 0;
    }

    public String getPhrase(int index) {
        return lines[index];
    }

    public void setLine(int index) {
        lineIndex = index;
    }

    public String getCurrentLine() {
        return lines[lineIndex];
    }

    /**
     * Moves to the next line; the last one stays up.
     */
    public void nextLine() {
        if (lineIndex < lines.length - 1) {
            lineIndex++;
        }
    }

    /**
     * True when the last line is up.
     */
    public boolean isFinished() {
        return lineIndex >= lines.length - 1;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    /**
     * 'L' for the player, 'R' for the enemy.
     */
    public char getSpeakerSide(int index) {
        if (scene == 0) {
            return index % 2 == 0 ? 'L' : 'R';
        }
        return scene == 1 ? 'L' : 'R';
    }

    public void reset() {
        startScene(0, 0);
    }

    private String[][] readBlocks(String name) {
        Vector blocks = new Vector();
        Vector block = new Vector();
        String text = readText(basePath + "talk/" + name + ".txt");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() == 0) {
                blocks.addElement(toArray(block));
                block = new Vector();
            } else {
                block.addElement(line);
            }
            start = end + 1;
        }
        blocks.addElement(toArray(block));
        String[][] result = new String[3][];
        for (int i = 0; i < result.length; i++) {
            result[i] = i < blocks.size() ? (String[]) blocks.elementAt(i) : new String[0];
        }
        return result;
    }

    private static String[] toArray(Vector vector) {
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    private static String readText(String path) {
        InputStream in = BattleScript.class.getResourceAsStream(path);
        if (in == null) {
            System.out.println("no text " + path);
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
