/*
 * Shows the document's pages as a grid of thumbnail tiles and returns the chosen page to the
 * caller as the activity result code. On creation it takes the format strings and page list from
 * the running reader instance and binds them through an adapter. Each tile gets a view holder that
 * asks the shared renderer for its cover and is called back when a render finishes. While the
 * activity is started, a broadcast receiver reports progress and every tile is redrawn.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageStore;

import de.tortano.epaper.android.uni.R;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PpdListener  {
 
    
    /**
     * Used with String.format: the single format takes one page number and the double format takes
     * two.
     */
    protected String singlePageFormat;
    protected String doublePageFormat;
    
    /**
     * One entry per grid tile; a tile may cover one page or a two-page spread.
     */
    protected PdfPage[] pages; 
    
    protected GridView gridView;
    
    PageAdapter adapter;
    private PdfReaderActivity reader;
    
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    
    /**
     * Kept as the tile view's tag so recycled views reuse their child lookups; it also acts as the
     * render callback for whichever page the tile currently shows.
     */
    protected class PageViewHolder implements PdfPageCallback {
        PdfPage page;
        TextView titleText;
        View bookmarkMark;
        ImageView coverImage;
        View coverContainer;
        
        public PageViewHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.pdfIndexItemTitleText);
            coverImage = (ImageView) view.findViewById(R.id.pdfIndexCoverImageView);
            bookmarkMark = view.findViewById(R.id.pdfIndexBookmarkMark);
            coverContainer = view.findViewById(R.id.pdfIndexCoverContainer);
        }
        
        @Override
        public void onPageRendered(final PdfPageStore.PageRender render, boolean cached) {
            // The view may have been recycled for another page since the render was requested, so
            // the bitmap is applied only if the page numbers still match.
            if(page.getPageNumber() == render.pageNumber && render.getBitmap()!= null) {
                // Posting to the image view runs the bitmap change on the UI thread.
                coverImage.post(new Runnable() {
                    public void run() {
                        coverImage.setImageBitmap(render.getBitmap());
                        
                    }
                });
            }
        }
    };
    
    protected class PageAdapter extends BaseAdapter {
        public PageAdapter() {
            
        }
        @Override
        public int getCount() {
            // Fails if onCreate has not yet filled pages.
            return pages.length;
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // we return a tile layout (pdf_index_item.xml) with the page number on top,
            // a thumb image and a bookmark mark
            
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                view = inflater.inflate(R.layout.pdf_index_item, parent, false);
                view.setTag(new PageViewHolder(view));
            }
            PageViewHolder holder = (PageViewHolder) view.getTag();
            
            PdfPage page = pages[i];
            
            holder.page = page;
            
            // The bookmark mark stays INVISIBLE rather than GONE, so tiles keep the same layout
            // either way.
            if(PdfReaderActivity.getInstance().isPageBookmarked(page)) {
                holder.bookmarkMark.setVisibility(View.VISIBLE);
            }
            else {
                holder.bookmarkMark.setVisibility(View.INVISIBLE);
            }
            
            // is this page one of the currently shown pages
            boolean currentPageMark = false;
            if(currentPages!=null) {
                // Up to two pages can be on screen at once, so both entries of currentPages are
                // checked.
                if(currentPages[0] == page.getPageNumber()
                        ||(currentPages.length>1 && currentPages[1] == page.getPageNumber()))
                    currentPageMark = true;
            }
            
            // mark the currently shown pages
            if(currentPageMark) {
                holder.coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            }
            else {
                holder.coverContainer.setBackgroundColor(Color.TRANSPARENT);
            }
            
            int[] pageNumbers = page.getPageNumbers();
            // For a spread whose page numbers are 4 and 5, the double format is filled with 4 then
            // 5; a single page uses only the first number.
            holder.titleText.setText(pageNumbers.length == 1 ? String.format(singlePageFormat, pageNumbers[0])
                    : String.format(doublePageFormat, pageNumbers[0], pageNumbers[1]));
            
            
            // Passing the holder lets the renderer call back later when no finished render is
            // returned now.
            PdfPageStore.PageRender cover = PdfReaderActivity.renderer.getRender(i, holder);
            if(cover!= null && cover.getBitmap()!=null) {
                holder.coverImage.setImageBitmap(cover.getBitmap());
            }
            else {
                // Clears any bitmap left from the page this recycled view showed before.
                holder.coverImage.setImageBitmap(null);
            }
            
            
            return view;
        }
        
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.pdf_reader_index_activity);
        
        this.reader = PdfReaderActivity.getInstance();
        
        singlePageFormat = reader.getString(R.string.pdf_singlePageFormat);
        doublePageFormat = reader.getString(R.string.pdf_doublePageFormat);
        
        pages = reader.getPageInfos();
        
        gridView = (GridView)findViewById(R.id.pdfIndexGrid);  
        

        adapter = new PageAdapter();
        gridView.setAdapter(adapter);
        
        // Scrolls the grid so the page currently being read is visible.
        gridView.setSelection(currentPages[0]); // select the current page
        
        gridView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
        // Grid positions start at 0 but result codes start at 1, because 0 means nothing was
        // chosen; tapping the first tile returns 1.
        int destPage = pos + 1;
        setResult(destPage);
        this.closeWithTransition();
    }
    
    @Override
    public void onBackPressed() {
        setResult(0); // 0 == no-selection
        this.closeWithTransition();
    }
    
    
    public void layoutCloseIndex(View v) {
        setResult(0); // 0 == no-selection
        this.closeWithTransition();  
    }
    

    public void closeWithTransition() {
        finish();
        // Called after finish so the slide-out animation replaces the default exit transition.
        overridePendingTransition(0, R.anim.slide_out);
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        if (isPpdEnabled()) 
        {
            // Registered only when that feature is enabled; otherwise ppdReceiver stays null and
            // onStop skips unregistering.
            this.ppdReceiver=PdfPPDService.register(this, getDocumentFile(), this);
        }
    }
    
    @Override
    protected void onStop() 
    { 
        super.onStop();
        if (this.ppdReceiver != null) 
        {
            unregisterReceiver(this.ppdReceiver);
        }
    }
    
    @Override
    public void onProgress(final int pdfId, int pageNumber, boolean[] oldFlags) 
    {
        // The adapter must be changed on the UI thread.
        PdfIndexActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
                if (adapter != null) 
                {
                    // Every tile is rebound, so getView asks the renderer for each cover again and
                    // picks up pages that have become available.
                    adapter.notifyDataSetChanged();
                }

            }
        });
        
    }
}
