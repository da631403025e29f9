package com.mibetia.dict.wordlists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.wordlists.ExportDatabase.ExportFile;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for exported files; each row shows the name and word count and has e-mail, open and
 * delete buttons that forward to the listener.
 */
public class FileListAdapter extends BaseAdapter {

	/**
	 * Inflater for view creation.
	 */
	private final LayoutInflater inflater;

	/**
	 * Files to show.
	 */
	private List<ExportFile> files = new ArrayList<ExportFile>();

	/**
	 * Listener notified about actions performed on files.
	 */
	private FileActionListener listener;

	/**
	 * Initializes adapter.
	 */
	public FileListAdapter(FileActionListener listener) {
		// The inflater is bound to whatever context is current when the adapter is built.
		this.inflater = LayoutInflater.from(StaticContextApplication.getCurrentContext());
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the ID, so IDs are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused rows already carry a ViewHolder and click listeners, so only new rows go through
		// createView.
		if (convertView == null) {
			convertView = createView(parent);
		}
		bindView(position, convertView);
		return convertView;
	}

	/**
	 * Binds values to row at given position.
	 * @param position row position
	 * @param view view to bind
	 */
	private void bindView(int position, View view) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.fileNameView.setText(files.get(position).fileName);
		holder.countView.setText(String.format(
				StaticContextApplication.getCurrentContext()
					.getString(R.string.file_contains),
					files.get(position).wordCount));
		// Each button's tag is set again on every bind, so a recycled row's click listeners act on
		// the file now shown, not on the one it was first built for.
		holder.deleteButton.setTag(files.get(position));
		holder.openButton.setTag(files.get(position));
		holder.emailButton.setTag(files.get(position));
	}

	/**
	 * Create view for given position.
	 * @param parent view group
	 * @return view
	 */
	private View createView(ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		final View view = inflater.inflate(R.layout.export_file, parent, false);
		view.setTag(holder);
		holder.fileNameView = (TextView) view.findViewById(R.id.file_name);
		holder.countView = (TextView) view.findViewById(R.id.count);
		holder.emailButton = (Button) view.findViewById(R.id.email);
		holder.openButton = (Button) view.findViewById(R.id.open);
		holder.deleteButton = (Button) view.findViewById(R.id.delete);
		// The listeners read the file from the button tag at click time, so each one is set up
		// once per row view.
		holder.emailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportDatabase.ExportFile file = (ExportDatabase.ExportFile) v.getTag();
				listener.onEmail(file);
			}
		});
		holder.openButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportDatabase.ExportFile file = (ExportDatabase.ExportFile) v.getTag();
				listener.onOpen(file);
			}
		});
		holder.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportDatabase.ExportFile file = (ExportDatabase.ExportFile) v.getTag();
				listener.onDelete(file);
			}
		});
		return view;
	}

	/**
	 * Internal view holder.
	 */
	private class ViewHolder {

		/**
		 * File name view.
		 */
		public TextView fileNameView;

		/**
		 * Words count view.
		 */
		public TextView countView;

		/**
		 * Email button view.
		 */
		public Button emailButton;

		/**
		 * Open button view.
		 */
		public Button openButton;

		/**
		 * Delete button view.
		 */
		public Button deleteButton;
	}

	/**
	 * Updates list of files to present.
	 * @param files list of files to present
	 */
	public void setFiles(List<ExportFile> files) {
		// The entries are copied into the adapter's own list, so changes the caller makes to its
		// list later do not show until setFiles is called again.
		this.files.clear();
		this.files.addAll(files);
		notifyDataSetChanged();
	}

	/**
	 * Callback called by adapter listener.
	 */
	public interface FileActionListener {

		public void onOpen(ExportFile file);

		public void onDelete(ExportFile file);

		public void onEmail(ExportFile file);
	}
}
