/*
 * Turns a list of articles into RecyclerView rows, with every position indexing a filtered copy of
 * that list. The constructor keeps the full list and filters it with the global search text and
 * the fragment's section filter, and applyFilter later rebuilds the copy and refreshes the view.
 * bindHolder fills each row, picks which image view to use, starts an image load only for a new
 * URL, and styles the card from the article's selected state and from Article.instance. A click
 * goes from the holder to the adapter, which hands the article to the fragment.
 */
package app.article.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.headlines.Article;
import common.ImageLoadTask;
import app.settings.AppSettings;

import it.mic.rassegnastampalib.R;

import java.util.ArrayList;

public class HeadlineAdapter extends RecyclerView.Adapter {
    
    public HeadlineAdapter(ArrayList items, HeadlineFragment fragment){
        this.items = items;
        // filteredItems is still the empty list from its field initialiser here, so applyFilter
        // always rebuilds it. It never reads fragment, which is assigned only afterwards.
        applyFilter(HeadlineSelector.searchText, fragment.searchFilter);
        this.fragment = fragment;
    }
    
    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((HeadlineViewHolder)holder, position);
    }

	public void bindHolder(HeadlineViewHolder holder, int position) {
        // Positions outside the filtered list are reported to Crashlytics and the row is left
        // unbound.
        if (position < 0 || position >= filteredItems.size()){
            FirebaseCrashlytics.getInstance().recordException(new Exception("TitoliAdapter:onBindViewHolder: position=" + position));
            return;
        }

        Article headline = (Article)filteredItems.get(position);

        holder.titleView.setText(headline.getText());
        holder.descriptionView.setText(headline.getBody());
        // Hiding an empty description lets the row collapse instead of keeping a blank gap.
        if(headline.getBody().isEmpty()) {
            holder.descriptionView.setVisibility(View.GONE);
        }
        else {
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        holder.smallPrintView.setText(headline.getDateAndLocation());
        holder.categoryView.setText(headline.getSection());

        String sUrl = headline.getImageUrl();
        if(AppSettings.showImages) {
            if (!sUrl.equals("")) {
                // Normalmente l'immagine e' mostrata subito sotto al titolo
                // se pero' non abbiamo contenuto posso mostrarla sopra il titolo
                ImageView img = holder.imageView;
                // imageViewTop is null when the inflated layout lacks it. When it exists and the
                // body is empty, the image moves above the title and the lower view is hidden. For
                // example, an empty body with a URL shows imageViewTop and sets imageView to GONE.
                if(holder.imageViewTop != null) {
                    if (headline.getBody().isEmpty()) {
                        img = holder.imageViewTop;
                        holder.imageView.setVisibility(View.GONE);
                    }
                    else {
                        holder.imageViewTop.setVisibility(View.GONE);
                    }
                }
                img.setVisibility(View.VISIBLE);

                // The tag holds the URL last requested for this view. A recycled view with the
                // same URL keeps its drawable and starts no task. A different URL clears the old
                // picture first, so another row's image is not shown while the new one loads.
                if(img.getTag() != null) {
                    if (!img.getTag().equals(sUrl)) {
                        img.setImageDrawable(null);
                        img.setVisibility(View.VISIBLE);
                        img.setTag(sUrl);
                        ImageLoadTask imgTask = new ImageLoadTask(img);
                        imgTask.execute(sUrl);
                    }
                }
                else{
                    img.setTag(sUrl);
                    ImageLoadTask imgTask = new ImageLoadTask(img);
                    imgTask.execute(sUrl);
                }
            }
            else {
                holder.imageView.setVisibility(View.GONE);
                if(holder.imageViewTop != null) {
                    holder.imageViewTop.setVisibility(View.GONE);
                }
            }
        }
        else {
            holder.imageView.setVisibility(View.GONE);
            if(holder.imageViewTop != null) {
                holder.imageViewTop.setVisibility(View.GONE);
            }
        }
        // Both branches set the colour and the typeface, so a recycled row never keeps the
        // previous article's styling. Selected articles are drawn in normal weight and unselected
        // ones in bold.
        if (headline.isSelected()) {
            holder.cardView.setCardBackgroundColor(AppSettings.selectedCardColor);
            holder.titleView.setTypeface(Typeface.DEFAULT);
        }
        else {
            holder.cardView.setCardBackgroundColor(AppSettings.cardBackgroundColor);
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        
        // Doppia vista: evidenzia la riga del titolo attuale
        if(AppSettings.dualPane && AppSettings.dualViewAvailable) {
            // This is an identity comparison, so only the exact object that selectHeadline stored
            // in Article.instance is highlighted. Its title is forced bold whatever its selected
            // state.
            if(headline == Article.instance) {
                // Evidenzia la riga attuale
                if(holder.containerLayout != null) {
                    holder.containerLayout.setBackgroundResource(R.drawable.doppiavista_titolo_attuale);
                }
                holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else{
                // Rimuovi l'evidenziazione dalla riga
                if(holder.containerLayout != null) {
                    // A transparent background removes the highlight from a recycled row.
                    holder.containerLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        else if(headline == Article.instance) {
            // Outside dual pane, the current article gets the selected colour and a bold title,
            // which overrides the styling set above.
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.cardView.setCardBackgroundColor(AppSettings.selectedCardColor);
        }
	}
    
    public ArrayList getFilteredItems(){
    	return filteredItems;
    }
    
    /**
     * The title test is a case-insensitive substring match, and the section test is a
     * case-sensitive substring match. For example, "roma" with an empty section keeps titles
     * containing "Roma". When both filters are empty, every item is copied. Returns the filtered
     * count.
     */
    public int applyFilter(String notiziaFilter, String sSezione){
        // Applica un filtro alla lista notizie (items),
        // la nuova lista sara' propagata alla view
        // attraverso filteredItems
        if(filteredItems == null) {
            return 0;
        }

        // The list is kept as is when it is non-empty and both the global search text and the
        // section equal the last applied values.
        if(!filteredItems.isEmpty() &&
                HeadlineSelector.searchText.equals(titleFilter) &&
                sectionFilter.equals(sSezione)) {
            // Lascia tutto com'e'
            return filteredItems.size();
        }

        titleFilter = notiziaFilter;
        sectionFilter = sSezione;

        filteredItems.clear();
        if(notiziaFilter.length() == 0 && sSezione.length() == 0) {
            filteredItems.addAll(items);
        }
        else {
            for (Object o : items) {
                Article entry = (Article) o;
                if(!notiziaFilter.isEmpty()) {
                    if(!entry.getText().toLowerCase().contains(notiziaFilter.toLowerCase())){
                        continue;
                    }
                }
                if(!sSezione.isEmpty()) {
                    if(!entry.getSection().contains(sSezione)) {
                        continue;
                    }
                }
                filteredItems.add(entry);
            }
        }

        // Rows can appear or vanish anywhere in the list, so the whole data set is refreshed.
        notifyDataSetChanged();
        return filteredItems.size();
    }

	/**
	 * Views found by id may be null if the layout lacks them, which is why bindHolder checks
	 * imageViewTop and containerLayout.
	 */
	public static class HeadlineViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView smallPrintView;
        public final TextView categoryView;
        public final ImageView imageView;
        public final ImageView imageViewTop;
        public final LinearLayout containerLayout;
        public final CardView cardView;
        public final HeadlineAdapter adapter;
        
		public HeadlineViewHolder(View layoutView, HeadlineAdapter adapter) {
			super(layoutView);
            this.adapter = adapter;
            titleView = layoutView.findViewById(R.id.notizia_title_text);
            descriptionView = layoutView.findViewById(R.id.notizia_descrizione);
            smallPrintView = layoutView.findViewById(R.id.notizia_listing_smallprint);
            categoryView = layoutView.findViewById(R.id.notizia_categoria);
            imageView = layoutView.findViewById(R.id.notizia_immagine);
            imageViewTop = layoutView.findViewById(R.id.notizia_immagine_sopra);
            containerLayout = layoutView.findViewById(R.id.layout_contenitore_cardView);
            cardView = layoutView.findViewById(R.id.card_view_riga);
            layoutView.setOnClickListener(this);
        }

        @Override
		public void onClick(View v) {
			// The position can be RecyclerView.NO_POSITION (-1) during layout changes, and
			// onItemClicked's range check discards it.
			adapter.onItemClicked(this.getAbsoluteAdapterPosition());
		}
	}    

    @Override
	public HeadlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView;
        // The row layout follows the dual-pane setting. Any holder view a layout does not define
        // stays null.
        if(AppSettings.dualPane && AppSettings.dualViewAvailable){
            layoutView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.doppiavista_fragment_titoli_riga,
                    parent,
                    false
            );
        }
		else {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_titoli_riga,
                    parent,
                    false
            );
        }
        HeadlineViewHolder holder = new HeadlineViewHolder(layoutView, this);
        return holder;
	}

	/**
	 * On a valid index, the fragment stores the article, marks it selected, makes it
	 * Article.instance and refreshes every row.
	 */
	private void onItemClicked(int i) {
        if(i < 0 || i >= filteredItems.size()){
            FirebaseCrashlytics.getInstance().recordException(new Exception("TitoliAdapter:clickTitolo: posizione=" + i));
            return;
        }
        fragment.selectHeadline((Article) filteredItems.get(i));
	}

    @Override
	public int getItemCount() {
		// The count comes from the filtered list, so every position RecyclerView passes indexes
		// filteredItems.
		return filteredItems.size();
	}    

    /**
     * items is the full list from the caller. filteredItems is final and is only cleared and
     * refilled, never replaced. titleFilter and sectionFilter remember the last filter applied.
     */
    private ArrayList items;
    private final ArrayList filteredItems = new ArrayList();
    private final HeadlineFragment fragment;
    private String titleFilter = "";
    private String sectionFilter = "";
}
