package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class nendFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("nendFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/nendFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        // The file is opened first, so a FileNotFoundException leaves trackFile() uncalled. The path is
        // passed as given and may be relative.
        FileOutputStream out = new FileOutputStream(file);
        return CreativeInfoManager.trackFile("net.nend.android", file.getPath(), out);
    }
}
