/*
 * WebFragment subclass that adds no behaviour of its own.
 */
package app.ui2;

public class ExtendedScreenFragment extends WebFragment {

}
