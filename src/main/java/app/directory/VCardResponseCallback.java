/*
 * Retrofit callback for one vCard batch request. A failure is logged, and the batch walk moves on
 * by calling fetchVCardBatch with the same list and index. A response of any status is processed
 * by a VCardUpdateTask on the HTTP manager's executor.
 */
package app.directory;

import com.belrito.android.umslibrary.response.VCardResponse;

import app.log.Logger2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VCardResponseCallback implements Callback<VCardResponse> {
   final VCardsFetchTask fetchTask;

   VCardResponseCallback(final VCardsFetchTask fetchTask) {
      this.fetchTask = fetchTask;
   }

   @Override
   public void onFailure(Call<VCardResponse> call, Throwable error) {
      Logger2.debug("HttpManager", "vCardResponse : " + error);
      VCardsFetchTask task = this.fetchTask;
      task.httpManager.fetchVCardBatch(task.loggedInUserVCard, task.index);
   }

   @Override
   public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
      this.fetchTask.httpManager.executor.execute(new VCardUpdateTask(this, response));
   }
}
