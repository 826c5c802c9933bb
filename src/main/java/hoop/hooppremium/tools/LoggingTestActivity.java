package hoop.hooppremium.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Subclasses fill results and username and then call writeFile.
 */
public class LoggingTestActivity extends FragmentActivity {
    protected ArrayList<String> results;
    protected String username;

    private static final int REQUEST_STORAGE_PERMISSIONS = 79;
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_MISSING = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps any username set before onCreate and otherwise uses an empty string.
        if (this.username==null) this.username="";
        this.results = new ArrayList<>();
    }

    /**
     * Writes under HOOP/<subpath> on external storage, optionally followed by a username folder.
     * The header letters are written only when the file is new, and the rows added to results since
     * the last call are appended. Errors are logged, not thrown.
     */
    protected void writeFile(String fileName,String letters,String subpath,String code_name,String hand){

        try
        {
            //ASKING PERMISSIONS
            this.checkPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, REQUEST_STORAGE_PERMISSIONS);
            if (this.checkPermissions()) {

                Environment.getExternalStorageState();
                //THIS PATHWAY REFERS TO EXTERNAL STORAGE
                String base_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HOOP/";
                base_folder += getSubpath(subpath, code_name, hand, fileName);
                //ADD NAME
                if (this.username!="" && this.username!=null) base_folder += "/"+this.username;

                File folder = new File(base_folder);
                Log.e("username", this.username);
                //FIRST CREATE DIRECTORY
                if (!folder.exists()) {
                    try {
                        folder.mkdirs();//also creates missing parent folders

                        Log.e("Folder created: ", Boolean.toString(folder.mkdirs()));
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
                //CREATE/GET THE FILE
                base_folder += "/" + fileName;
                File target_file = new File(base_folder);

//IF ITS A NEW FILE, WRITE HEADER
                if (!target_file.exists()) {
                    ContextCompat.checkSelfPermission(LoggingTestActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Log.e("File does not exists!", base_folder);
                    target_file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(target_file, true);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    try {
                        outputStreamWriter.append(letters);
                    } finally {
                        outputStreamWriter.close();
                    }
                }

//WRITE DATA
                FileOutputStream fileOutputStream = new FileOutputStream(target_file, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

                try {
                    for (String result:results) outputStreamWriter.append(String.valueOf(result));
                    results.clear();
                } finally {
                    outputStreamWriter.close();
                }
            }

        }

        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("Error",e.getMessage().toString() );

        }
    }


    private String getSubpath(String subpath, String code_name, String hand, String fileName){
        String sub = fileName.split("\\.")[0];

        return subpath == "motor" ? subpath+ "/" + code_name + "/" + hand : subpath;
    }


    /**
     *
     * @param activity
     * @param permissionsToCheckFor
     * @param requestPermissionsIfMissing
     * @param requestCodeIfMissing
     * @return If all of the requested permissions are already granted, return PERMISSIONS_GRANTED (0).
     * Otherwise, if requestPermissionsIfMissing request the first missing permission and return
     * requestCodeIfMissing, otherwise return PERMISSIONS_MISSING (-1) without promting for permissions.
     */
    //CHECK PERMISSIONS
    public static int checkPermissions(Activity activity, String[] permissionsToCheckFor, boolean requestPermissionsIfMissing, int requestCodeIfMissing){
        for (String permission : permissionsToCheckFor) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED){
                if (requestPermissionsIfMissing){
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCodeIfMissing);
                    return requestCodeIfMissing;
                }else{
                    return PERMISSIONS_MISSING;
                }
            }
        }
        return PERMISSIONS_GRANTED;
    }

    //CHECK PERMISSIONS SEC
    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                        getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }
}
