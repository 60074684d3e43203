/*
 * Installs an update package that the system DownloadManager has finished downloading.
 * installCompletedDownload reads the first row of a download query and takes that row's local file
 * location and status. Only on STATUS_SUCCESSFUL does it hand the file to installApk, which opens
 * the system package installer through a FileProvider content URI.
 */
package app.web;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadInstaller {
   //安装下载完成的更新包
    public static  void installCompletedDownload(Context context){
        DownloadManager downloadManager=getDownloadManager(context);
        DownloadManager.Query query=new DownloadManager.Query();
        Cursor cursor=downloadManager.query(query);
        // With no downloads at all, the cursor is closed and nothing else happens.
        if(!cursor.moveToFirst()){
            cursor.close();
            return;
          }
       //获取当前下载条目的ID
        int columnId_DW_ID= cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int downloadId=cursor.getInt(columnId_DW_ID);
        query.setFilterById(downloadId);

        String localFilename;
        // From Android N on, the local URI column is read instead of the local filename column.
        // installApk accepts either form, because Uri.parse(...).getPath() yields the path for a
        // file URI and for a bare path alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int localUriId = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            localFilename = cursor.getString(localUriId);
       } else {
            int fileNameIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            localFilename = cursor.getString(fileNameIdx);
          }
       // Re-positions the cursor on the same first row the location was read from.
       if(cursor.moveToFirst()){
            int status=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch(status){
               case DownloadManager.STATUS_PAUSED:
               case DownloadManager.STATUS_PENDING:
               case DownloadManager.STATUS_RUNNING:
                   cursor.close();
                   break;
               case DownloadManager.STATUS_SUCCESSFUL:
                   Log.d("Download","localFilename:"+localFilename);
                   installApk(context, localFilename);
                    cursor.close();
                   break;
               case DownloadManager.STATUS_FAILED:
                   cursor.close();
                   break;
           }
        }
    }
    public static DownloadManager getDownloadManager(Context context) {
        return (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static void installApk(Context context, String localUri) {
        Log.d("Download","installApp: StorageState = "+Environment.getExternalStorageState());
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String filePath = Uri.parse(localUri).getPath();
            File targetFile = new File(filePath);
            Log.i("Download","targetFile: "+targetFile.getPath()
                    +"\ttargetFile = "+targetFile.getAbsolutePath()
                    + "\ttargetFile 是否存在:"+targetFile.exists());
            // If the file is missing or external storage is not mounted, the method ends silently.
            if (targetFile.exists()) {
                Log.i("Download","targetFile: ---"+targetFile.getPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider declared in the app manifest; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", targetFile);
                // NEW_TASK allows the activity to start from a non-Activity context, and the read
                // grant lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(
                        contentUri,
                        "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }
    }
}
