/*
 * Counts the entries of a folder, either a document tree folder through DocumentsContract or a
 * filesystem folder, up to a limit stored in the default shared preferences, and serves the limit
 * choices to Flutter. The int constants serve both as limits and as return codes: None (-1) counts
 * without a cap, and Disabled (-2) skips counting and is returned unchanged. The string keys are
 * the values stored under "subDirCountLimit" and the option keys sent to Flutter.
 */
package com.fendefen.unzip.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.fendefen.unzip.AppResources;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubDirCounter {

    public static final int None = -1;
    public static final int Disabled = -2;
    public static final int Hundred = 100;
    public static final int Thousand = 1000;


    /**
     * getLimit and processFlutterMethodCall both compare against these exact strings, so stored
     * values must match them.
     */
    private static final String thousandKey = "thousand";
    private static final String hundredKey = "hundred";
    private static final String noneKey = "none";
    private static final String disabledKey = "disabled";


    /**
     * Queries only the child document IDs and counts rows, stopping once index reaches a limit
     * other than None; in that case the limit itself is returned, so limit 100 with 300 children
     * gives 100. Any exception, including a failed query, returns the count reached so far, 0 if
     * none.
     */
    public static int GetContentDirChildCount(Context context, String treePath, int limit){

        if(limit == Disabled){
            return Disabled;
        }

        int index = 0;

        try {

            Uri u = Uri.parse(treePath);

            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(u,
                    DocumentsContract.getDocumentId(u));



            Cursor cursor = context.getContentResolver().query(uri,new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID},null,null,null);

            while (cursor != null) {
                try {
                    if(!cursor.moveToNext()){
                        break;
                    }
                    index++;
                    // With None the loop runs until the cursor is exhausted.
                    if(index >= limit && limit != None){
                        break;
                    }
                }
                        catch (Exception e) {
                    break;
                }

            }
            if (cursor != null) {
                cursor.close();
            }

        }

        catch (Exception e){

        }

        return index;
    }

    public static int GetSubDirCountForFile(File folder, int limit) {

        if(limit == None){
            // listFiles gives null when the folder is not a directory or cannot be read, which is
            // counted as 0.
            File[] files = folder.listFiles();

            if (files != null) {
                return files.length;
            }

            return 0;
        }

        if(limit == Disabled){
            return Disabled;
        }


        // Positive limits need java.nio.file from API 26; with limit 100, a folder of 250 entries
        // gives -100 and one of 40 entries gives 40.
        if(limit > 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            FileSystem fileSystem = FileSystems.getDefault();

            Path dirPath = fileSystem.getPath(folder.getAbsolutePath());
            int filesAmount = 0;
            try  {

                DirectoryStream<Path> ds = Files.newDirectoryStream(dirPath);

                for (Path path : ds)
                {
                    filesAmount++;
                    // A negative count means the limit was reached
                    if(filesAmount >= limit)
                    {
                        filesAmount *= -1;
                        break;
                    }
                }
                ds.close();

                return filesAmount;
            }
            catch (Exception e){

            }
            // After an exception the count reached so far is returned.
            return filesAmount;
        }
        // Zero, other negative limits, and Hundred or Thousand below API 26 all give Disabled,
        // matching getOptions, which offers Hundred and Thousand only from API 26.
        return Disabled;
    }

    /**
     * Defaults to thousand (none below API 26, where thousand is not offered); an unknown stored
     * value maps to None.
     */
    public static int getLimit(Context context){

        // The fallback when nothing is stored must be one of the option keys, so it stays in line
        // with the default chosen in processFlutterMethodCall.
        String limitStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("subDirCountLimit", android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? thousandKey : noneKey);

        if(limitStr.equals(hundredKey)){
            return Hundred;
        }
        if(limitStr.equals(thousandKey)){
            return Thousand;
        }
        if(limitStr.equals(noneKey)){
            return None;
        }
        if(limitStr.equals(disabledKey)){
            return Disabled;
        }

        return None;
    }

    /**
     * The list order, disabled, then hundred and thousand from API 26, then none, is the order the
     * options reach Flutter.
     */
    private static ArrayList<String> getOptions(){

        ArrayList<String> options = new ArrayList<String>();

        options.add(disabledKey);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            options.add(hundredKey);
            options.add(thousandKey);
        }

        options.add(noneKey);

        return options;
    }


    /**
     * Only the "getOptions" call is answered, with a JSON array of objects holding key, localized
     * text and isDefault; for any other method the result is returned without being answered.
     */
    public static MethodChannel.Result processFlutterMethodCall(Context context, MethodChannel.Result result, MethodCall call) {

        if(call.method.equals("getOptions")) {

            ArrayList<String> options = getOptions();

            // Picks the same default getLimit falls back to: thousand from API 26, otherwise none.
            String myDefault = options.contains(thousandKey) ? thousandKey : noneKey;

        JSONArray jsonOptions = new JSONArray();

        for (int i = 0; i < options.size(); i++) {

            String text = "";
            switch (options.get(i)){
                case thousandKey:
                    text = context.getString(AppResources.string.settingsViewSubDirLimitThousand);
                    break;
                case hundredKey:
                    text = context.getString(AppResources.string.settingsViewSubDirLimitHundred);
                    break;
                case noneKey:
                    text = context.getString(AppResources.string.settingsViewSubDirLimitNone);
                    break;
                case disabledKey:
                    text = context.getString(AppResources.string.settingsViewSubDirLimitDisabled);
                    break;
            }

            // An option whose object cannot be built is left out of the array.
            try {
                JSONObject jsonOption = new JSONObject();

                jsonOption.put("key", options.get(i));
                jsonOption.put("text", text);
                jsonOption.put("isDefault", myDefault.equals(options.get(i)));
                jsonOptions.put(jsonOption);
            } catch (Exception e) {

            }

        }
            result.success(jsonOptions.toString());
        }
        return result;
    }
}
