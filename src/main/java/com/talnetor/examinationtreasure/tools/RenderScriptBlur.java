/*
 * Blurs bitmaps with RenderScript's intrinsic blur, reusing one RenderScript context created in
 * the constructor until destroy releases it, so blur must not be called after destroy.
 */
package com.talnetor.examinationtreasure.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

public class RenderScriptBlur {
    private RenderScript script;

    public RenderScriptBlur(Context context) {
        this.script = RenderScript.create(context);
    }

    public Bitmap blur(float r, Bitmap source) {
        Bitmap blurredBitmap = Bitmap.createBitmap(source);
        // Input and output allocations share one type, so the result can be written straight back
        // into the same bitmap.
        Allocation input = Allocation.createFromBitmap(script, blurredBitmap);
        Type type = input.getType();
        Allocation output = Allocation.createTyped(script, type);
        // U8_4 treats each pixel as four 8-bit channels; the intrinsic accepts radii above 0 and
        // up to 25.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(this.script, Element.U8_4(this.script));
        script.setRadius(r);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(blurredBitmap);
        // The allocations, script and type made for this call are freed here; only the shared
        // context outlives the call.
        input.destroy();
        output.destroy();
        script.destroy();
        type.destroy();
        return blurredBitmap;
    }

    public void destroy() {
        script.destroy();
    }
}
