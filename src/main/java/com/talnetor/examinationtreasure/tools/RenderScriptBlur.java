package com.talnetor.examinationtreasure.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.a_2;
import android.support.v8.renderscript.c_2;
import android.support.v8.renderscript.k;
import android.support.v8.renderscript.l;

public class RenderScriptBlur {
    private RenderScript script;

    public RenderScriptBlur(Context context) {
        this.script = RenderScript.a(context);
    }

    public Bitmap blur(float r, Bitmap source) {
        Bitmap blurredBitmap = Bitmap.createBitmap(source);
        a_2 input = a_2.b(script, blurredBitmap);
        l type = input.a();
        a_2 output = a_2.a(script, type);
        k script = k.a(this.script, c_2.g(this.script));
        script.a(r);
        script.b(input);
        script.c(output);
        output.a(blurredBitmap);
        input.b();
        output.b();
        script.b();
        type.b();
        return blurredBitmap;
    }

    public void destroy() {
        script.h();
    }
}
