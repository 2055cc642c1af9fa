package com.pelrovia.zge;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The APK expansion file, a zip whose entries are stored uncompressed so the engine can read each
 * one in place. The file stays open as long as this object lives, since the engine reads from it.
 */
public class ExpansionFile {
	
	private ParcelFileDescriptor mFd = null;
	
	private ZipFile mZip = null;
	
	public ExpansionFile(File _file) throws IOException {
		mZip = ZipFile.builder().setFile(_file).get();
		mFd = ParcelFileDescriptor.open(_file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	/**
	 * Returns the entry's place in the file. Throws FileNotFoundException when there is no such
	 * entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String _name) throws IOException {
		ZipArchiveEntry entry = mZip.getEntry(_name);
		if (entry == null) {
			throw new FileNotFoundException(_name);
		}
		return new AssetFileDescriptor(mFd, entry.getDataOffset(), entry.getCompressedSize());
	}
}
