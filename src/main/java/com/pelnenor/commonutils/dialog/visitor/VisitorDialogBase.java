/*
 * Empty abstract base type in the visitor dialog package, declaring no members.
 */
package com.pelnenor.commonutils.dialog.visitor;

public abstract class VisitorDialogBase {
}
