/*
 * Shows a two-column grid of GIF search results, driven by a toolbar SearchView and endless
 * scrolling. Each change or submit of the query text resets the offset, stores the query and calls
 * startSearch. startSearch runs on a new thread and calls searchGiphy for a non-empty query, or
 * showDefaultResults otherwise. The scroll listener advances the offset by LIMIT and starts
 * another search when the end of the list comes near. The query and offset survive recreation
 * through the saved instance state; the loading and loadingMore flags are written on worker
 * threads and read on the UI thread to gate paging.
 */
package app.conversation.ui;

import app.call.session.ChatManager;
import app.log.Logger2;
import app.ui.LayoutIds;
import app.ui.LayoutIds2;
import app.ui.StringIds;
import app.ui.ViewIds;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class GifSearchFragment extends Fragment {

	private static final String TAG = GifSearchFragment.class.getSimpleName();
	private static final String KEY_GET_GIPHY_SEARCH = "KEY_GET_GIPHY_SEARCH";
	private static final String KEY_GIPHY_SEARCH_START_INDEX = "KEY_GIPHY_SEARCH_START_INDEX ";
	/**
	 * Page size: each paging step moves offset by this much, so the third page starts at 60.
	 */
	private static final int LIMIT = 30;
	private RecyclerView resultList;
	private String query;
	/**
	 * Start index of the current page; set to 0 for a new query or a fresh start, restored from
	 * saved state otherwise.
	 */
	private int offset;
	/**
	 * Checked by the scroll listener before paging; startSearch's worker clears it before a
	 * non-empty search.
	 */
	private boolean loading;
	/**
	 * Set on the UI thread when a scroll-triggered search starts and cleared on the worker thread
	 * when it ends, so scrolling starts no second search in between.
	 */
	private boolean loadingMore = false;
	private SearchView searchView;
	private View placeholderView;
	private ViewGroup emptyContainer;

	private void showDefaultResults() {
		try {
			// The catalog is fetched but no results are shown; this always ends in the logged failure.
			ChatManager.getInstance().getGiphyCatalog();
			throw null;
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "Assigning default 12 pre-searched layout with giphy search results failed", e);
		}
	}

	private void advanceOffset() {
		offset += LIMIT;
	}

	public static GifSearchFragment newInstance() {
		return new GifSearchFragment();
	}

	private void resetOffset() {
		offset = 0;
	}

	private void searchGiphy(String q, int newOffset) {
		try {
			// The catalog is fetched but no results are shown; this always ends in the logged failure.
			ChatManager.getInstance().getGiphyCatalog();
			throw null;
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, "Search for giphys failed", e);
		}
	}

	private void startSearch(final String query) {
		Thread t = new Thread() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(query)) {
					// The offset passed on is one page past the field, e.g. offset 30 gives 60.
					int newOffset = offset + LIMIT;
					loading = false;
					searchGiphy(query, newOffset);
				} else {
					showDefaultResults();
				}
				// Cleared on both paths after the work returns, which lets the scroll listener
				// page again.
				loadingMore = false;
			}
		};
		t.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the search view is never set up.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(LayoutIds2.searchMenu, menu);
		MenuItem searchItem = menu.findItem(ViewIds.actionSearch);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint(getString(StringIds.searchHint));
		// Puts a query kept across recreation back into the box; false keeps setQuery from
		// submitting it again.
		if (!TextUtils.isEmpty(query)) {
			searchView.setQuery(query, false);
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			private boolean submitQuery(final String query) {
				resetOffset();
				GifSearchFragment.this.query = query;
				startSearch(GifSearchFragment.this.query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke, including clearing the text, restarts from offset 0; an empty
				// query goes to showDefaultResults.
				return submitQuery(newText);
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return submitQuery(query);
			}
		});
		// Lets the search view take the full toolbar width instead of its default cap.
		searchView.setMaxWidth(Integer.MAX_VALUE);

		int imeOptions = searchView.getImeOptions();
		// Keeps the keyboard from going fullscreen in landscape, so the results stay visible while
		// typing.
		searchView.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		ImageView closeButton = searchView.findViewById(ViewIds.searchCloseButton);
		if (closeButton != null) {
			closeButton.setImageDrawable(null);
			closeButton.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutIds.gifSearch, container, false);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(KEY_GET_GIPHY_SEARCH, query);
		// The offset is saved with the query so onViewCreated can pick up at the same page.
		savedInstanceState.putInt(KEY_GIPHY_SEARCH_START_INDEX, offset);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		placeholderView = view.findViewById(ViewIds.placeholder);
		emptyContainer = view.findViewById(android.R.id.empty);
		resultList = view.findViewById(ViewIds.resultList);
		resultList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		resultList.setVisibility(View.VISIBLE);
		if (savedInstanceState != null) {
			query = savedInstanceState.getString(KEY_GET_GIPHY_SEARCH);
			offset = savedInstanceState.getInt(KEY_GIPHY_SEARCH_START_INDEX);
		} else {
			// On a fresh start the empty query makes the first search show the default results.
			query = "";
			resetOffset();
		}
		// Runs in both cases, so a restored query is searched again, with its saved offset plus
		// LIMIT.
		startSearch(query);
		resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				Objects.requireNonNull(recyclerView);
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				boolean isScrollingDown = dy > 0;
				if (isScrollingDown) {
					if (!loading && !loadingMore) {
						int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
						int verticalScrollExtent = recyclerView.computeVerticalScrollExtent();
						int verticalScrollRange = recyclerView.computeVerticalScrollRange();
						// Pages when less than two visible heights of content remain from the top
						// of the view: with range 3000, offset 1500 and extent 800, 1500 < 1600,
						// so it loads.
						if (verticalScrollRange - verticalScrollOffset < verticalScrollExtent * 2) {
							loadingMore = true;
							// The offset moves before the search starts, and startSearch then adds
							// LIMIT again when it computes its own offset.
							advanceOffset();
							startSearch(query);
						}
					}
				}
			}
		});
	}
}
