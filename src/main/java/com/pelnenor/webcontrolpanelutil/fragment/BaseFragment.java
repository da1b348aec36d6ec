/*
 * Empty abstract base type; subclasses inherit no fields or methods from it.
 */
package com.pelnenor.webcontrolpanelutil.fragment;

public abstract class BaseFragment 
{
}
