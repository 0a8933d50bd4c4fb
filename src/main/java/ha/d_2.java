/*
 * Builds an f_2 from a getter, an optional setter and an overridden property. Whether setterMethod
 * is non-null becomes a boolean argument.
 */
package ha;

import w9.s0_2;
import w9.x0_2;

public final class d_2 extends f_2 {

    public d_2(w9.e_2 ownerDescriptor, x0_2 getterMethod, x0_2 setterMethod, s0_2 overriddenProperty) {
        super(ownerDescriptor, x9.g_2.h.b(), getterMethod.o(), getterMethod.h(), setterMethod != null, overriddenProperty.a(), getterMethod.A(), null, w9.b_2.a_2.DECLARATION, false, null);
    }

}
