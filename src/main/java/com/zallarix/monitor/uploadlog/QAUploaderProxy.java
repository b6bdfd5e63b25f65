/*
 * Buffers performance samples in a shared static list and turns them into one JSON report for the
 * QA uploader. Each onCollectNormalInfo call appends one sample. upload needs at least two
 * samples; it builds a header from QAUploadDataInfo plus a "content" array holding every buffered
 * sample, passes it to QAUploader inside a NormalQADataPacker, then empties the buffer.
 * saveScreenCapture is separate: it writes a bitmap to external storage and does not touch the
 * sample list.
 */
package com.zallarix.monitor.uploadlog;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.object.QAUploadDataInfo;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.uploaddata.upload.uploader.QAUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAUploaderProxy {

    /**
     * onCollectNormalInfo fills this buffer, and upload reads it and then clears it, so it holds
     * the samples since the last successful hand-off.
     */
    public static List<QAData> uploadDataTest = new LinkedList<>();

    /**
     * onCollectNormalInfo never sets fpsLock, callStack or catonTime, so they stay 0 and are sent
     * as 0.
     */
    static class QAData {
        int time;
        int cpu;
        int netin;
        int netout;
        int memory;
        int fps;
        int fpsLock;
        int power;
        int callStack;
        int catonTime;
    }

    public static void onCollectNormalInfo(long time, long cpu, long memory, long netOut, long netIn, int fps, double power) {
        QAData qaData = new QAData();
        // Millisecond timestamps become whole seconds, for example 12345678 ms gives 12345; the
        // other narrowing casts cut off high bits or fractions, so a power of 3.9 is stored as 3.
        qaData.time = (int)(time/1000);
        qaData.cpu = (int) cpu;
        qaData.memory = (int) memory;
        qaData.fps = fps;
        qaData.netout = (int) netOut;
        qaData.netin = (int) netIn;
        qaData.power = (int) power;
        uploadDataTest.add(qaData);
    }

    public static void upload(QAUploadDataInfo uploadDataInfo) {

        // Whole seconds since the epoch, the same unit as the sample times.
        int uploadTime = (int)(System.currentTimeMillis()/1000);
        // Fewer than two samples cannot give a duration for sumtime. The toast goes through
        // runOnUiThread because a Toast has to be shown from the UI thread.
        if(uploadDataTest.size()<2){
            APMController.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(APMController.getActivity(), "未开始记录，或者记录时间太短", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // This check runs after the size check, so a null info with enough samples returns quietly
        // and keeps the buffer.
        if(uploadDataInfo==null)return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("engine_version", uploadDataInfo.engineVersion);
            jsonObject.put("package_version", uploadDataInfo.packageVersion);
            jsonObject.put("script_version", uploadDataInfo.scriptVersion);
            jsonObject.put("deviceinfo", uploadDataInfo.deviceInfo);
            jsonObject.put("uploadtime",uploadTime);
            int startTime = uploadDataTest.get(0).time;
            // The duration is the last sample time minus the first, for example 160 - 100 = 60
            // seconds. This relies on samples being appended in time order.
            int sumtime = uploadDataTest.get(uploadDataTest.size()-1).time - startTime;
            jsonObject.put("sumtime", sumtime);
            jsonObject.put("appname", uploadDataInfo.appName);
            jsonObject.put("appversion", uploadDataInfo.appVersion);
            jsonObject.put("device_identifier", uploadDataInfo.serial);
            jsonObject.put("scene", uploadDataInfo.scene);
            jsonObject.put("group_key", uploadDataInfo.groupKey);
            jsonObject.put("test_tag",uploadDataInfo.testTag);
            // The boolean is sent as 1 or 0.
            int isCompeting = uploadDataInfo.isCompeting ?1 :  0;
            jsonObject.put("is_competing", isCompeting);
            // bhas_pic is always reported as 0 from here.
            int isHasPic = 0;
            jsonObject.put("bhas_pic", isHasPic);
            JSONArray jsonArray = new JSONArray();
            for(QAData qaData : QAUploaderProxy.uploadDataTest) {
                JSONObject sampleJson = new JSONObject();
                sampleJson.put("time", qaData.time);
                sampleJson.put("cpu", qaData.cpu);
                sampleJson.put("netin",qaData.netin);
                sampleJson.put("netout",qaData.netout);
                sampleJson.put("memory",qaData.memory);
                sampleJson.put("fps",qaData.fps);
                sampleJson.put("fps_lock",qaData.fpsLock);
                sampleJson.put("power",qaData.power);
                sampleJson.put("call_satck",qaData.callStack);
                sampleJson.put("caton_time",qaData.catonTime);
                jsonArray.put(sampleJson);
            }
            Log.d("qaupload content is " + jsonArray);
            jsonObject.put("content", jsonArray);

            // The buffer is cleared only after the hand-off. If a JSONException is thrown earlier,
            // the samples stay for the next attempt.
            QAUploader.getInstance().upload(new NormalQADataPacker(jsonObject));
            QAUploaderProxy.uploadDataTest.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs on the failure path too, so it may log a partly filled object.
        Log.d("QAContent =" + jsonObject.toString());
    }

    /**
     * Writes JPEG at quality 90 with a ".jpg" suffix. mkdirs also creates missing parent folders,
     * and the stream is closed in finally even when writing fails.
     */
    public static void saveScreenCapture(Bitmap b, String fileName) {

        // Captures go in a fixed folder under the external storage root.
        String path = Environment.getExternalStorageDirectory() + "/apm/QAScreenCapture";
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        // A file that already has this name is overwritten, because FileOutputStream truncates it.
        File file = new File(path, fileName + ".jpg");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try
            {
                if(fOut !=null){
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
