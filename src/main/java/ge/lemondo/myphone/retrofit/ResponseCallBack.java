/*
 * Base Retrofit callback that reduces every outcome to onSuccess or onFailed. Both onResponse and
 * onFailure first call onFinish, which closes the progress dialog. Then a missing body or an error
 * code starting with "err" becomes a failure toast, and anything else reaches the subclass's
 * onSuccess. The context and dialog are held weakly, so a pending call does not keep them alive.
 */
package ge.lemondo.myphone.retrofit;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import ge.lemondo.myphone.retrofit.responsemodels.ResponseBaseModel;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResponseCallBack<T extends ResponseBaseModel> implements Callback<T> {
    /**
     * Weak references let the activity and dialog be collected while a request is in flight, so
     * each use must check for null.
     */
    private WeakReference<Context> contextWeakReference;
    private WeakReference<ProgressDialog> dialogWeakReference;

    protected ResponseCallBack(Context context, ProgressDialog progressDialog) {
        contextWeakReference = new WeakReference<Context>(context);
        dialogWeakReference = new WeakReference<ProgressDialog>(progressDialog);
    }

    /**
     * The toast appears only while the context is still reachable; otherwise the error is dropped.
     * Subclasses may override this.
     */
    public void onFailed(String error) {
        Context context = contextWeakReference.get();
        if (context != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }

    }

    public abstract void onSuccess(T data);

    /**
     * Only the throwable's message is shown, and it may be null.
     */
    public void onException(Throwable throwable) {
        onFailed(throwable.getMessage());
    }
    public void onFinish() {

        if (dialogWeakReference != null) {
            ProgressDialog dialog = dialogWeakReference.get();
            if (dialog != null) {
                // Any exception from dismissing, for example after the dialog's window is gone, is
                // ignored, so later handling still runs.
                try {
                    if(dialog.isShowing())
                        dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Running onFinish before the result is examined closes the dialog on every path,
        // including failures.
        onFinish();
        ResponseBaseModel result = response.body();
        if (result == null) {
            onException(new Throwable("Invalid response"));
            return;
        }
        // The error code is compared case-sensitively. "err_pin" fails, while null, "", "ok" and
        // "ERR1" are all treated as success.
        if(!TextUtils.isEmpty(result.getErrorCode()) && result.getErrorCode().startsWith("err")){
            onFailed(result.getErrorDescription());
        }else{
            onSuccess(response.body());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFinish();
        // The real cause in t is discarded, and the user always sees the generic "Invalid
        // response".
        onException(new Throwable("Invalid response"));
    }
}
