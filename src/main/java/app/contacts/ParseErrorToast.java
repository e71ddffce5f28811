/*
 * Shows a long toast with the contact-storage error text when ContactXmlTask fails to parse,
 * posted to the main thread.
 */
package app.contacts;

import android.widget.Toast;

import com.belrito.ucaas.beta.R;

class ParseErrorToast implements Runnable {
	
	final ContactXmlTask task;
	
	ParseErrorToast(final ContactXmlTask task) {
	
		this.task = task;
		
	}
	
	@Override
	public void run() {
	
		Toast.makeText(task.manager.context, task.manager.context.getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
		
	}

}
