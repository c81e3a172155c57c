package app.engine;

import app.api.Behavior;

/**
 * Object carrying information regarding the next action.
 */
public class Action implements Behavior {
    /**
     * Next action kind: 1 and 2 move the player, 3 fires a shot.
     */
    protected int kind = 0;

    /**
     * Get next action kind.
     */
    public int getKind() {
        return kind;
    }
    /**
     * Kinds other than 1, 2 and 3 leave the player idle for that update.
     */
    public void setKind(int kind) {
        this.kind = kind;
    }
}
