/*
 * Adds one boolean flag, starting false, to CursorRepository.
 */
package app.roundtrip;

import app.model2.CursorRepository;

public abstract class SelectableBase extends CursorRepository {
    private boolean flag;

    public boolean getFlag() {
        return this.flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
