/*
 * Declares a declaration that is also a member declaration and exposes its source data, package
 * scope, class scope and named entity.
 */
package app.annotations;

import data.SourceData;
import declarations.Declaration;
import declarations.MemberDeclaration;
import scopes.ClassScope;
import scopes.PackageScope;

public interface DeclarationContainer extends Declaration, MemberDeclaration {

    SourceData getSource();

    PackageScope getPackageScope();

    ClassScope getClassScope();

    NamedEntity getEntity();
}
