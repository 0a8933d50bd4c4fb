/*
 * Declares a source that can supply a TalkList through getTalkList.
 */
package app.model;

import declarations.Source;
import elements.TalkList;

public interface TalkSource extends Source {

    public abstract TalkList getTalkList();
}
