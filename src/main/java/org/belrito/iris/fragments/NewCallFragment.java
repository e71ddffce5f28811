/*
 * Lets the user search the directory and pick a contact number, then uses it for a new voice or
 * video call or hands it to the call controller for an ongoing call, depending on the "type"
 * argument (1, 2 or 3 chooses the new-call, transfer or conference title). Each keystroke reaches
 * search, which filters the adapter. Tapping a result loads the contact's numbers, off the main
 * thread when it is a ContactNumbers, and opens NumberPickerDialogFragment with this fragment as
 * target. The pick comes back through onActivityResult to handleNumberSelected, which calls the
 * call controller and may pop back to the call screen. The fragment registers as an end-call
 * listener in onCreate, removes itself in onDestroy, and leaves the screen when the call ends.
 */
package org.belrito.iris.fragments;

import app.call.impl.CallingModuleManager;
import app.xsi.contact.Contact2;
import app.contacts.ContactLookup;
import app.directory.IndexListener;
import app.log.Logger2;
import app.ui2.ContactsListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.SelectNumberListItem;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * This provides UI to start a new call
 *
 */

public class NewCallFragment extends BaseFragment implements View.OnClickListener,
        ContactsListener , TextWatcher, ItemClickSupport.ItemClickListener, IndexListener, MenuItem.OnMenuItemClickListener, EndCallListener {


    public static final String TAG = NewCallFragment.class.getSimpleName();

    private View rootView ;
	private ImageView clearImage;
	private EditText searchBox;
	private RecyclerView directoryList;
	private DirectorySearchRecyclerView adapter;
	/**
	 * Read from the "type" argument, defaulting to 1 when the key is missing; with no arguments at
	 * all it stays 0, which gives no toolbar title.
	 */
	private int fragmentType;
	/**
	 * Only replaced by a non-null number, so a null pick keeps the earlier number; the voice and
	 * video menu items also dial it.
	 */
	private String selectedNumber;
	/**
	 * Set when the picker opens; the transfer context menu uses it in its item title, so before
	 * any pick it is null.
	 */
	private String selectedTitle;
	private Contact2 contactInfo;
	/**
	 * Given to the picker dialog as request code and checked again in onActivityResult.
	 */
	private final int selectNumberRequestCode = 100;
	/**
	 * Kept only for the log message when a contact has no usable number.
	 */
	private String searchQuery;

	/**
	 * Pops this screen first, then reopens the call screen if a call is active, so transfer or
	 * conference flows land back on the call.
	 */
	private void returnToCallFragment(){
		Logger2.debug(TAG, "Return back to call fragment");
		returnToHome();
		///if the call transfer or conference is in progress, need to go back to call screen
		if(CallingModuleManager.getInstance().isCallInProgress()){
			CallingModuleManager.getInstance().showCallScreen();
		}
	}


	private boolean isFragmentShown(String tag){
		// Throws if the fragment has no fragment manager, that is, when it is detached.
		return Objects.requireNonNull(getFragmentManager()).findFragmentByTag(tag)!=null;
	}

	@SuppressWarnings("unused")
	private void popFragment(String tag){
	    // On tablets the common dialog is dismissed whatever the tag; on phones the back stack is
	    // popped up to and including the tag. Any exception is logged and swallowed.
	    try {
	        if(getResources().getBoolean(R.bool.isTablet)) {
	            ((HomeScreenActivity) Objects.requireNonNull(getActivity())).dismissCommonDialog();
            } else {
                Objects.requireNonNull(getFragmentManager()).popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);            }
        } catch (Exception e) {
	        Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
    }

	/**
	 * Takes contact and creates list of SelectNumberListItem using available
	 * numbers
	 */
	private ArrayList<SelectNumberListItem> buildNumberList(
			Contact2 contact) {
		// Items come in a fixed order (work, extension, personal, mobile, pager), and empty fields
		// are skipped; a contact with only an extension and a mobile gives two items.
		ArrayList<SelectNumberListItem> list = new ArrayList<SelectNumberListItem>();
		if (!TextUtils.isEmpty(contact.getNumber())) {
			list.add(new SelectNumberListItem(
					getString(R.string.profile_work_phone), contact.getNumber()));
		}
		if (!TextUtils.isEmpty(contact.getExtension())) {
			list.add(new SelectNumberListItem(
					getString(R.string.profile_extension), contact.getExtension()));
		}
		if (!TextUtils.isEmpty(contact.getPersonalNumber())) {
			list.add(new SelectNumberListItem(
					getString(R.string.profile_personal_phone), contact.getPersonalNumber()));
		}
		if (!TextUtils.isEmpty(contact.getMobile())) {
			list.add(new SelectNumberListItem(
					getString(R.string.profile_mobile), contact.getMobile()));
		}
		if (!TextUtils.isEmpty(contact.getPager())) {
			list.add(new SelectNumberListItem(
					getString(R.string.pager_number), contact.getPager()));
		}
		return list;
	}

	/**
	 * Runs on a computation thread; it copies the loaded work and home numbers into the generic
	 * number fields that buildNumberList reads, then emits a single value.
	 */
	private void refreshContactInfo(ObservableEmitter emitter) throws Exception{
		ContactLookup.getInstance().loadPhoneNumbers((ContactNumbers) contactInfo);
		contactInfo.setNumber(((ContactNumbers) contactInfo).getWork());
		contactInfo.setPersonalNumber(((ContactNumbers) contactInfo).getHome());
        emitter.onNext(true);
        emitter.onComplete();
    }
	
	/**
	 * Called on the main thread after the refresh; the emitted value is ignored.
	 */
	private void onContactInfoRefreshed(Object obj) throws Exception{
       showNumberSelectDialog();
    }

    private void showNumberSelectDialog(){
        ArrayList<SelectNumberListItem> list = buildNumberList(contactInfo);
        // An empty list, meaning no number of any kind, shows a toast instead of the picker.
        if (list.size() > 0) {
            selectedTitle =  Utils.getContactDisplayNameFull(contactInfo);
            FragmentManager fragmentManager = getFragmentManager();
            // With no fragment manager (fragment detached), the picker is silently not shown.
            if (fragmentManager != null) {
                NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
                Bundle data = new Bundle();
                data.putParcelableArrayList("numbers", list);
                data.putString("title", selectedTitle);
                dialog.setArguments(data);
                // The target fragment makes the dialog's result come back to onActivityResult with
                // requestCode 100.
                dialog.setTargetFragment(this, selectNumberRequestCode);
                dialog.show(fragmentManager, "SelectNumberDialogFragment");
            }
        } else {
            Logger2.debug(TAG, "Contactinfo is null or number not available, Search string " + searchQuery);
            Toast.makeText(getActivity(), getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
        }
    }

	public void search(String query){
		searchQuery = query;
		adapter.search(query, 7);
	}

	public void onNumberSelected(String number) {
		// callType 3 never matches the video or voice branch in handleNumberSelected, so the
		// number always goes to onNumberChosen.
		handleNumberSelected(number, 3);
	}


	public void handleNumberSelected(String number, int callType){
		// Guards callbacks that arrive after the activity has gone or while it is finishing.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		Logger2.debug(TAG, "selected number " + number + " callType : " + callType);
		if(number != null) {
			selectedNumber = number;
		}
		 ICallController callController = CallingModuleManager.getInstance().getCallController();
		 boolean isTransient= false;
		 if(callController != null) {
			 // Chooser mode runs only when no call is active, and its result decides below whether
			 // to leave this screen.
			 if(!CallingModuleManager.getInstance().isCallInProgress()){
				 isTransient = CallingModuleManager.getInstance().handleChooserMode();
			 }
			 // Only a new-call screen with an explicit call type starts a call directly: 2 gives
			 // video and any other value except 3 gives voice. Otherwise the number goes to
			 // onNumberChosen, labelled with the contact's full name, or with the number when no
			 // contact was tapped.
			 if(fragmentType == 1 && callType !=  3 ) {
				 if(callType == 2){
					 callController.onNumberChosenNewVideoCall(getActivity(), selectedNumber);

				 } else {
					 callController.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
				 }
			 } else {
				 Logger2.debug(TAG, "add participant on background");
				 callController.onNumberChosen(getActivity(),
						 selectedNumber, contactInfo == null? selectedNumber : Utils.getContactDisplayNameFull(contactInfo) );
			 }
		 }
		 // Leaves the screen for conference, a transient chooser or a tablet; this also happens
		 // when there is no call controller.
		 if(fragmentType == 3 || isTransient || getResources().getBoolean(R.bool.isTablet)){
			 returnToCallFragment();

		 }
	}

	@Override
	protected void setNavigation(boolean isMenuVisible, int resId, View.OnClickListener activityListener) {
		((HomeScreenActivity)getActivity()).setHomeButton(isMenuVisible, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		}, resId);

	}


	@Override
	protected void inflateToolbarMenu(Toolbar toolbar,
									  BaseDialogFragment fragmentDual,
									  Toolbar.OnMenuItemClickListener menuClick) {
		fragmentDual.inflateToolbarMenu(toolbar, R.menu.new_call_dialpad_menu, menuClick);
		onPrepareOptionsMenu(toolbar.getMenu());
		fragmentDual.setNavigationIcon(toolbar, 2131230823, null);
	}



	@Override
	public void onItemClick(RecyclerView recyclerView, int position, View v) {
		Logger2.debug(TAG, "onItemClick called");
		// The tapped contact is stored for the picker title and the onNumberChosen label; a null
		// result does nothing.
		contactInfo = adapter.getResultAt(position);
		if (contactInfo != null) {
            if(contactInfo instanceof ContactNumbers){
                // A ContactNumbers needs its numbers loaded before the list can be built, so
                // loading runs in the background and the picker opens on the main thread. Errors
                // are ignored, so no picker appears.
                Observable.create(this::refreshContactInfo)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onContactInfoRefreshed, throwable -> {
                            // Do nothing here
                        });
            } else {
                showNumberSelectDialog();
            }
		}
	}

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

	public void onAdapterReady() {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns its chosen SelectNumberListItem under the "number" extra.
		if(resultCode== Activity.RESULT_OK && requestCode == selectNumberRequestCode){
			SelectNumberListItem item = data.getParcelableExtra("number");
			onNumberSelected(item.getNumber());
		}
	}


	@Override
	public void onContactReceived(Contact2 contact) {

	}

	@Override
	public void onContactsEmpty() {

	}

	@Override
	public void onContactsLoaded() {

	}

	@Override
	public void onContactsUpdated(ArrayList<Contact2> results) {

	}

	@Override
	public void onIndexChanged(int flags) {

	}

	@Override
	public void onCallEnded() {
		Logger2.debug(TAG, "onCallEnded");
		//Remove the fragment from backstack on call end
		if(getActivity() != null && getActivity() instanceof HomeScreenActivity) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger2.debug(TAG, "on call ended remove new call fragment");
					if(getActivity() != null) {
                        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
                        if(activity.isResumeRefreshPending())   {
                            return;
                        }

						getActivity().closeContextMenu();
						returnToHome();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.search_clear_img:
				// Clearing the text fires onTextChanged, which runs search("") and resets the
				// results.
				searchBox.setText("");
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
		// Paired with removeEndCallListener in onDestroy.
		CallingModuleManager.getInstance().addEndCallListener(this);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		// Only the clear-image view gets a menu: the dialing-service menu for type 1, the transfer
		// menu for type 2. Every item then routes to onMenuItemClick.
		if (v == clearImage) {
			if (fragmentType == 1) {
				menu.setHeaderTitle(getString(R.string.callsettings_broadworks_dialing_service_title));
				menuInflater.inflate(R.menu.dialing_service_menu, menu);
			} else if (fragmentType == 2) {
				menu.setHeaderTitle(getString(R.string.transfer_call));
				menuInflater.inflate(R.menu.call_transfer_menu, menu);
				menu.findItem(R.id.transfer_user).setTitle(getString(R.string.transfer_to_user, selectedTitle));
			}
		}
		for (int index = 0; index < menu.size(); index++) {
			menu.getItem(index).setOnMenuItemClickListener(this);
		}
	}




	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.new_call_dialpad_menu, menu);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =  inflater.inflate(R.layout.fragment_new_call, null, false);
		return rootView;
	}


	@Override
	public void onDestroy() {
		Logger2.debug(TAG, "Remove communication event listener");
		CallingModuleManager.getInstance().removeEndCallListener(this);
		if(getActivity() != null && !getActivity().isFinishing()) {
			getActivity().closeContextMenu();
			((HomeScreenActivity)getActivity()).hideSoftKeyboard();
			if(CallController.getInstance() != null) {
				CallController.getInstance().hideBlockingSpinner();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(adapter != null) {
			adapter.release();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		CallHelper callHelper = new CallHelper(getActivity());
		ICallController callController = CallingModuleManager.getInstance()
				.getCallController();

		// Voice and video dial the last selected number and then return to the call screen.
		switch(item.getItemId()) {
			case R.id.video_call:
				Logger2.debug(TAG, "make video call");
				callController.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
				returnToCallFragment();
				break;

			case R.id.voice_call:
				Logger2.debug(TAG, "make voice call");
				callController.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
				returnToCallFragment();
				break;
		}

		// Every item also goes through options handling, so the dialpad item works from here as
		// well.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.new_call_dialpad:
				((HomeScreenActivity) getActivity()).launchDialpad(fragmentType, 1, getFragmentManager());
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}


	}


    @Override
    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
        // Runs a search on every change, including programmatic ones such as clearing the box.
        search(sequence.toString());
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            fragmentType = args.getInt("type", 1);
        }
        // setupViews must create the adapter before resetSearch searches it.
        setupViews(view);
        resetSearch();
        onAdapterReady();
        onViewReady();

    }



	@SuppressWarnings("WrongConstant")
	public void setupViews(View view) {
		clearImage = (ImageView) view.findViewById(R.id.search_clear_img);
		Utils.tintImageView(clearImage, R.color.SymbolicGray);
		clearImage.setOnClickListener(this);
		searchBox = view.findViewById(R.id.search_box);
		searchBox.addTextChangedListener(this);
        directoryList = (RecyclerView) view.findViewById(R.id.directory_list);
        adapter = new DirectorySearchRecyclerView(getAppContext(), directoryList, 5);
		// Row taps are handled through ItemClickSupport on the list, and the adapter's own click
		// listener is cleared so taps are not handled twice.
		ItemClickSupport.get(directoryList).setItemClickListener(this);
		adapter.setItemClickListener(null);
		adapter.setSearchListener(this);
        adapter.attachFragment(this);



		initToolbar();
		String title = null;
		if(fragmentType == 1) {
			title = getString(R.string.new_call);
		} else if(fragmentType == 2){
			title = getString(R.string.transfer);
		} else if(fragmentType == 3){
			title = getString(R.string.conference);
		}
        // Posted so the keyboard request runs after the search box is attached and can take input.
        searchBox.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBox, 0);
            }
        });


		setToolbarTexts(title, null, null, null, null);

        // In dark mode the search box's leading icon is replaced with a white-tinted drawable.
        if(Utils.isDarkMode(requireContext()))  {
            searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(Utils.getTintedDrawable(2131231144, R.color.symbolic_white),
                    null, null, null);
        }
	}


	@Override
	public int[] getVisibleMenuIds() {
		return new int[]{R.id.new_call_dialpad};
	}
	
	public void onViewReady(){

    }
	


	@Override
	public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
		//Do nothing here

	}

    @Override
    public void afterTextChanged(Editable editable) {
        //Do nothing here
    }

	public void resetSearch() {
		// An empty query fills the list with its unfiltered state.
		search("");
		
	}

	public void refreshList(){
		// Runs through the activity, and the null check covers calls made before setupViews has
		// created the adapter.
		postToActivity(new Runnable() {
			
			@Override
			public void run() {
				if(adapter != null){
					adapter.notifyDataChanged();
				}
			}
		});
	}
	
	public void goBack(){
		// When no conference participant screen is up, the call screen is reopened if a call is
		// active, otherwise chooser mode runs; this fragment's back-stack entry is popped either
		// way.
		if(!isFragmentShown(ConferenceParticipantsFragment.TAG)){
			if(CallingModuleManager.getInstance().isCallInProgress())	{
				CallingModuleManager.getInstance().showCallScreen();
			} else{
	    		CallingModuleManager.getInstance().handleChooserMode();
	    	}
		}
		Objects.requireNonNull(getFragmentManager()).popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void returnToHome(){
	    // Prefers popping the conference participant screen, then this screen; if neither is in
	    // the manager, the activity pops its own back stack with the tablet flag.
	    final String conferenceTag = ConferenceParticipantsFragment.TAG;
        if(isFragmentShown(conferenceTag)) {
            popFragment(conferenceTag);
        }
        else {
            if (isFragmentShown(TAG))
                popFragment(TAG);
            else
                ((HomeScreenActivity) getActivity()).popBackStack2(getResources().getBoolean(R.bool.isTablet));
        }
	}


}
