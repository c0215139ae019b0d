package com.handmark.gateway;

/**
 * A folder of the channel guide (BaseViewer.showFolder: extras BOOKMARKID and catalogtype).
 */
public class FolderViewer extends BaseViewer {
	private static final String TAG = "FolderViewer";
}
