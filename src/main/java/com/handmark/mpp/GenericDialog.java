package com.handmark.mpp;

/**
 * GenericActivity shown as a dialog (the dialog theme is given in the manifest); tablets host
 * share and login controllers in it.
 */
public class GenericDialog extends GenericActivity {
}
