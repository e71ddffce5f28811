/*
 * Receives the reply to the contact storage upload started in ContactXmlCopier.endDocument. On an
 * accepted reply it marks the copier successful, caches and saves the contact, and stores the
 * uploaded XML locally. Both paths then notify storageLock to release the waiting copier.
 */
package app.contacts;

import app.log.Logger2;

import com.belrito.android.umslibrary.response.UMSResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.Utils;

class StorageCallback implements Callback<UMSResponse> {
	
	final ContactXmlCopier copier;
	final DatabaseManager databaseManager;
	final String xml;
	
	StorageCallback(final ContactXmlCopier copier, final DatabaseManager databaseManager, final String xml) {
		
		this.copier = copier;
		this.databaseManager = databaseManager;
		this.xml = xml;
		
	}
	
	private static final String TAG = "ContactsManager";
	
	@Override
	public void onFailure(Call<UMSResponse> call, Throwable t) {
		
		Logger2.errorWithCause(TAG, t.getMessage(), t);
		
		// 	Notify that we've received a callback.
		synchronized(copier.task.manager.storageLock) {
			
			copier.task.manager.storageLock.notify();
			
		}
		
	}
	
	@Override
	public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
		
		final UMSResponse newStorageResponse = response.body();
		
		// A null body, such as on an HTTP error status, or an error response leaves success false.
		if(newStorageResponse != null && !newStorageResponse.isErrorResponse()) {
			
			// Set before the synchronized notify, so the woken copier reads the new value.
			copier.success = true;

			ContactsManager.getInstance().cacheContact(copier.task.contact, copier.task.contact.getContactId());
			
			// 	Update the stored contact record.
			databaseManager.saveContact(copier.task.contact);
			
			// 	Save the Contact Storage locally.
			Utils.saveContactStorage(xml.getBytes());
			
			Logger2.debug(TAG, "Successfully set Contact Storage");
			
		} else {

			Logger2.debug(TAG, "Error setting Contact Storage : "+response.code()+"::"+response.message());
			
		}
		
		// 	Notify that we've received a callback.
		synchronized(copier.task.manager.storageLock) {
			
			copier.task.manager.storageLock.notify();
			
		}
		
	}

}
