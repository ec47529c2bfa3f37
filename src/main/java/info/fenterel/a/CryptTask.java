package info.fenterel.a;

import android.content.Context;
import android.os.AsyncTask;

import java.security.GeneralSecurityException;

public class CryptTask extends AsyncTask {
    private Context context;
    private b callback;
    String result = "";

    public CryptTask(Context context, b callback) {
        this.context = context;
        this.callback = callback;
    }

    // Runs the cipher with a bundled key over the two given parameters.
    protected String decrypt(String... params) {
        AesCipher crypto = new AesCipher();

        try {
            // params[0] and params[1] must both be present, or the array index throws and the task
            // fails in the background.
            this.result = crypto.decrypt(info.mtad.c.b("0x32", "cj/57tp5iHWE4t5/8fedwWAz+QJ228KTAhvpK1TV3SY="), params[0], params[1]);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return this.result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground always yields a String here, so this cast holds.
        String text = (String) result;

        super.onPostExecute(text);

        if (text != null && text.length() > 0) {
            // Only a non-empty result reaches callback.b; null or "" goes to callback.c instead.
            this.callback.b(text);
        } else {
            // Empty result: report the bundled error text instead.
            try {
                this.callback.c(info.mtad.c.a("0x32", "hoX2HYG65dQmwoQ/p12g+5z7CDdpCxZZQwbVD+BSi/K5x9u0B2meEQvdA35iXkcvmq8N0J5YRs6uUWxcj0RDVhNRpZE/wHNaCPiPhLVUhyE="));
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute(p0, p1) on this raw AsyncTask hands an Object[], which a String[] cast refuses.
        return this.decrypt(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }
}
