/*
 * Receives the reply to one EnterpriseSearchTask request. A transport failure becomes an
 * ApiException passed to the task's listener. Any HTTP response, successful or not, is wrapped in
 * an EnterpriseSearchResultTask, which runs on the manager's search executor or directly on the
 * callback thread, as the task's useExecutor flag chooses.
 */
package app.directory;

import app.log.Logger2;
import rest.error.ApiException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EnterpriseSearchCallback implements Callback<ResponseBody> {
   final EnterpriseSearchTask searchTask;

   EnterpriseSearchCallback(final EnterpriseSearchTask searchTask) {
      this.searchTask = searchTask;
   }

   final void reportError(String message) {
      Logger2.debug("UCaaSManager", "searchUCaaSEnterpriseDirectory. error message: " + message);
      this.searchTask.listener.onSearchResult(new ApiException(message));
   }

   @Override
   public void onFailure(Call<ResponseBody> call, Throwable throwable) {
      this.reportError(throwable.getMessage());
   }

   @Override
   public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
      EnterpriseSearchResultTask resultTask = new EnterpriseSearchResultTask(this, response);
      if (this.searchTask.useExecutor) {
         // A reply for a cancelled call, or one arriving after the executor is shut down, is
         // dropped, and the listener hears nothing.
         if (!call.isCanceled() && !this.searchTask.ucaasManager.searchExecutor.isShutdown()) {
            this.searchTask.ucaasManager.searchExecutor.execute(resultTask);
         }
      } else {
         resultTask.run();
      }

   }
}
