/*
 * Capacitor plugin ZhixunCamera: takePhoto opens the system camera and resolves with the picture
 * it hands back as a JPEG data URL, or rejects with 已取消 when the camera is cancelled.
 */
package com.welrobex.zhixun.kucun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;

@CapacitorPlugin(name = "ZhixunCamera")
public class ZhixunCameraPlugin extends Plugin {

    /** takePhoto() → {dataUrl: "data:image/jpeg;base64,…"} */
    @PluginMethod
    public void takePhoto(PluginCall call) {
        startActivityForResult(call, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "photoTaken");
    }

    @ActivityCallback
    private void photoTaken(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        Bundle extras = data == null ? null : data.getExtras();
        Bitmap photo = extras == null ? null : (Bitmap) extras.get("data");
        if (result.getResultCode() != Activity.RESULT_OK || photo == null) {
            call.reject("已取消");
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JSObject ret = new JSObject();
        ret.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        call.resolve(ret);
    }
}
