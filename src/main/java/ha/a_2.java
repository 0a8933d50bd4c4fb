/*
 * Extends w9.b_2 with one abstract method, J0, that returns an a_2.
 */
package ha;

import java.util.List;

import nb.e0_2;

import x8.n_2;

public interface a_2 extends w9.b_2 {

    a_2 J0(e0_2 newOwner, List<i_2> newTypeParameters, e0_2 newExtensionReceiverParameter, n_2<w9.a_2.a_3<?>, ?> originalToCopy);

}
