/*
 * Both methods return a success flag; Deserialize gets the version written with the data so a
 * reader can handle an older layout.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Binary persistence used by CacheFileTool, which writes the app's version code before the data
 * and passes it back as version when loading.
 */
public interface ISerializable
{
	public boolean Serialize(DataOutputStream writer) throws IOException;

	public boolean Deserialize(DataInputStream reader, int version) throws IOException;
}
