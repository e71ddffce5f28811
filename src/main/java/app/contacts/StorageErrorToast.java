/*
 * Shows a long toast with the contact-storage error text when the upload in
 * ContactXmlCopier.endDocument did not succeed, posted to the main thread.
 */
package app.contacts;

import android.widget.Toast;

import com.belrito.ucaas.beta.R;

class StorageErrorToast implements Runnable {
	
	final ContactXmlCopier copier;
	
	StorageErrorToast(final ContactXmlCopier copier) {
	
		this.copier = copier;
		
	}
	
	@Override
	public void run() {
	
		Toast.makeText(copier.task.manager.context, copier.task.manager.context.getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
		
	}

}
