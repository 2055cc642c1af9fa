package com.pelrovia.zge;

import java.io.FileDescriptor;

/**
 * Where a data pack lies inside an open file, handed to the engine by nativeInit.
 */
public class AssetsFileDescriptorData {
	 public FileDescriptor FD = null;
	 public long Length = 0;
	 public long Offset = 0;
	
}
