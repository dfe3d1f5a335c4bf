/*
 * Supplies a horizontal page picker's rows from a list of PdfPage items. Each row shows a page
 * number, a section name, a color strip and a thumbnail image, with highlight colors keyed off the
 * selected position. Thumbnails load through a BitmapWorkerTask: it reads a PNG named after the
 * position from the cache directory, or renders the page with MuPDFCore and writes that PNG. init
 * and setProperties must both run before any row is bound, because binding reads mPath, mCore,
 * mPreviewSize, mLoadingBitmap and the sizes they set. init should come first, since setProperties
 * reads the orientation that init stores.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.os.AsyncTask;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.renvorio.eversify.reader.util.Logger;
import com.renvorio.mupdf.custom.Settings;
import com.glidebitmappool.GlideBitmapFactory;
import com.glidebitmappool.GlideBitmapPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

class PdfPagePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * The constructor's list replaces this empty default, and insert and remove change that same
   * list, so the caller's list must support add and remove.
   */
  private List<PdfPage> pdfList = Collections.emptyList();
  /**
   * In landscape the item after mSelected is highlighted as well, so a two-page spread shows as
   * one selection.
   */
  private int mSelected = 0;

  private int mLastSelected = 0;

  private int mFirstIndex;
  private int mThumbnailWidth;

  /**
   * Zero means not yet computed: the first full bind fills it in and later binds reuse it.
   */
  private int mThumbnailHeight = 0;

  private int mAdapterHeight;

  /**
   * Extra height added under every row; setProperties derives it from the parent's aspect ratio
   * and the scale.
   */
  private int mThumbnailOffset;



  private int mPageIndex;
  private int mPDFImgWidth;
  private int mPDFImgHeight;
  private int mColorStripHeight;
  private int mSectionHeight;
  public List<Integer> sectionPages = null;
  GestureDetector mGestureDetector;

  public Timer onFlingTimer = null;
  AtomicBoolean stopFling;

  private boolean isLandscape = false;
  private int mParentWidth;
  private int mParentHeight;
  private int mPages;
  private float mscale;


  MuPDFActivity agfaPDFActivity;
  boolean isReverseFling;
  Context context;

  private int mOrientation = 1;
  private String mPath;


  private Bitmap mLoadingBitmap;
  private MuPDFCore mCore;
  private Point mPreviewSize;

  private static final int THREAD_TYPE_BG     = 0;
  private static final int THREAD_TYPE_PRIORITY   = 1;
  private static final int THREAD_TYPE_UI       = 2;
  private String thumbnailCacheDirectory = null;
  private final OnClickListener listener;
  /**
   * These four colors are read once, when the adapter is created, so edcColors must already hold
   * all four keys by then.
   */
  private int pageBackgroundColor = MuPDFActivity.edcColors.get("pageBackground").color;
  private int pageNumBackgroundColor = MuPDFActivity.edcColors.get("pageNumberBackground").color;
  private int pageNumberTextColor = MuPDFActivity.edcColors.get("pageNumber").color;
  private int thumbnailBackgroundColor = MuPDFActivity.edcColors.get("thumbnailBackground").color;
  /**
   * Plain pixel counts, used without any density scaling for margins and row height.
   */
  private static final int mSpaceInterval = 10;
  private static final int mPageNumBackdropVerticalMargin = 10;
  private static final int mPageNumBackdropHorizontalMargin = 30;

  static final String TAG = "PDFPagePicker";
  private static final Logger logger = new Logger(TAG, Logger.Level.DEBUG);

  public interface OnClickListener {
    void onItemClicked(View v, int position);
  }

  PdfPagePickerAdapter(List<PdfPage> pdfList, Context con, OnClickListener listener) {
    this.pdfList = pdfList;
    context = con;
    this.listener = listener;
  }

  /**
   * Every position uses the same view type, so each recycled holder can take any page.
   */
  @Override
  public int getItemViewType(int position) {
    return 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.pdfpagepicker_thumbnail_contraint, parent, false);
    RecyclerView.ViewHolder holder = new PdfViewHolder(v);
    return holder;
  }



  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
    bindHolder((PdfViewHolder) holder, position, payloads, listener);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((PdfViewHolder) holder, position, null, listener);
  }



  /**
   * A non-empty payload whose first element is a String repaints only the highlight colors; any
   * other bind rebuilds the whole row and starts a thumbnail load.
   */
  private void bindHolder(final PdfViewHolder holder, final int position,
                          List<Object> payloads, final OnClickListener listener) {
    PdfPage myPage = pdfList.get(position);
    int sectionColor = myPage.getColor();

    // A String payload only requests a color refresh.
    if (payloads != null && !payloads.isEmpty() && payloads.get(0) instanceof String) {
      setPageColors(holder, position, sectionColor);
    } else {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reads the position at click time rather than capturing it, so the reported index stays
          // right after insert or remove shift rows without rebinding.
          int pos = holder.getAdapterPosition();
          listener.onItemClicked(v, pos);
        }
      });

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      holder.pageNum.setTypeface(Settings.getPlainTypeface());
      holder.pageNum.setText(myPage.getIdStr());
      holder.stripColor.setBackgroundColor(sectionColor);
      holder.stripColor.setBorderWidth(myPage.isEndOfSection() && position != getItemCount() ? 3 : 0);
      // Color 0 is fully transparent, so the row background shows until the thumbnail draws.
      holder.pdfImg.setBackgroundColor(0);

      setPageColors(holder, position, sectionColor);

      holder.sectionName.setGravity(myPage.getSectionNameAlignment());
      holder.sectionName.setText(myPage.getDisplaySectionName());
      holder.sectionName.setTextSize(2, MuPDFActivity.mPdfEdition.isPhone()?11:16);
      if (isLandscape) {

      }

      int pageNumHeight = holder.pageNum.getLineHeight();
      TextPaint pageNumTextPaint = holder.pageNum.getPaint();
      int pageNumTextWidth = (int)pageNumTextPaint.measureText((String)holder.pageNum.getText());
      // The page number backdrop is one text line plus 10 px, for example 40 + 10 = 50.
      int pageNumBackdropHeight = pageNumHeight + (mPageNumBackdropVerticalMargin);

      if (mThumbnailHeight == 0) {
        // With mPDFImgHeight 280 this is 20 (strip) + 35 (section) + 30 + 280 + 50 = 415.
        mThumbnailHeight = mColorStripHeight + mSectionHeight +
                           (mSpaceInterval * 3) + mPDFImgHeight +
                           pageNumBackdropHeight;
      }
      // Recomputed on every full bind, so a change to mThumbnailOffset in setProperties shows on
      // the next bind.
      mAdapterHeight = mThumbnailHeight + mThumbnailOffset;
      params.height = mAdapterHeight;
      params.width = mThumbnailWidth;
      holder.itemView.setLayoutParams(params);

      // This runs after setPageColors, so this background wins. Unlike setPageColors it has no
      // position > 1 test, so in landscape with mSelected 0, position 1 gets a white background
      // while its page number keeps the unhighlighted colors.
      boolean highlight = (isLandscape && position == mSelected + 1) || position == mSelected;
      holder.itemView.setBackgroundColor(highlight ? Color.WHITE : thumbnailBackgroundColor);
      setImgMargins(holder.pdfImg, position, isLandscape);

      if (holder.pageNum.getText() != null) AgfaStaticConvenience.setTextViewFont(holder.pageNum);
      drawPageImageView(holder, position);
    }
  }

  @Override
  public int getItemCount() {
    return pdfList.size();
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * Adds to the shared list and notifies only that one position, so the rows after it shift
   * without a full rebind.
   */
  public void insert(int position, PdfPage data) {
    pdfList.add(position, data);
    notifyItemInserted(position);
  }

  public int getThumbnailHeight() {
    return mThumbnailHeight;
  }

  public int getAdapterHeight() {
    return mAdapterHeight;
  }


  /**
   * Removes by the item's current index, found by equality, then notifies that index.
   */
  public void remove(PdfPage data) {
    int position = pdfList.indexOf(data);
    pdfList.remove(position);
    notifyItemRemoved(position);
  }


  /**
   * Only in landscape: even positions get a 10 px right margin and odd positions a 10 px left
   * margin, with a 3 px top margin. In portrait the margins from the layout are left as they are.
   */
  private void setImgMargins(ImageView v, int position, boolean isLandscape) {

    int lm = 0, rm = 0;
    int tm = 3, bm = 0;
    if (isLandscape) {

      if (position % 2 == 0) {
        lm = 0;
        rm = mSpaceInterval;
      } else {
        lm = mSpaceInterval;
        rm = 0;
      }
      setMargins(v, lm, tm, rm, bm);
    }
  }

  /**
   * Also used alone for String-payload binds, so it must set every color that depends on the
   * selection.
   */
  private void setPageColors(PdfViewHolder holder, int position, int sectionColor) {
    boolean highlight = (isLandscape && position > 1 && position == mSelected + 1) || (position == mSelected);
    // background
    holder.itemView.setBackgroundColor(highlight ? Color.WHITE : thumbnailBackgroundColor);
    // page number backdrop
    holder.pageNum.setBackgroundColor(highlight ? sectionColor : pageNumBackgroundColor);
    // page number font color
    boolean useDarkText = ColorUtils.calculateLuminance(sectionColor) > .4;
    int textColor = highlight ? (useDarkText ? Color.BLACK : Color.WHITE) : pageNumberTextColor;
    holder.pageNum.setTextColor(textColor);
  }

  /**
   * Measures a 40-digit string in the view's paint, in pixels, and divides by the display density
   * to return its width in dp. The character count is only logged.
   */
  public float calculateWidth(TextView v) {
    Rect bounds = new Rect();
    float scaleDensity = context.getResources().getDisplayMetrics().density;
    float dpWidth;
    int length, length1, chars;
    TextPaint p = v.getPaint();
    String test1 = "1234567890123456789012345678901234567890";
    String oneChar = "X";
    length = (int) p.measureText(test1);
    length1 = (int) p.measureText(oneChar);
    dpWidth = length / scaleDensity;
    float dpWidth1 = length1/scaleDensity;
    chars = (int) (dpWidth / dpWidth1);
    p.getTextBounds(test1, 0, test1.length(), bounds);
    int i = bounds.left + bounds.width();
    logger.d("TextView width " + dpWidth + " and length: " + length + " and # of chars: " + chars);

    return dpWidth;
  }

  /**
   * Raises the text size from 1 until the density-scaled width reaches maxWidth, then returns the
   * last size below it. If size 12 is the first to reach it, 11 is returned. The loop only stops
   * if str measures wider than zero.
   */
  private int determineMaxTextSize(String str, float maxWidth) {
    int size = 0;
    Paint paint = new Paint();
    float scaleDensity = context.getResources().getDisplayMetrics().density;
    do {
      paint.setTextSize(++size);
    } while(paint.measureText(str) * scaleDensity < maxWidth);

    return size - 1;
  }

  /**
   * Sets shouldHighlight on positions n to n + range - 1, skipping any that lie past the end of
   * the list.
   */
  public void setSelected(int n, int range, boolean isOn) {
    if (n < pdfList.size()) {
      for (int i = n; i < n + range; i++) {
        if (i < getItemCount()) pdfList.get(i).shouldHighlight = isOn;
      }
    }
  }

  public int getSelected() {
    return mSelected;
  }

  /**
   * Only stores the index; rows repaint once the caller notifies the adapter.
   */
  public void setSelectedItem(int selected) {
    logger.d("setting highlight at " + selected);
    mSelected = selected;
  }


  /**
   * Computed once per adapter. The height is the toolbar height minus 4 px, and the width follows
   * the first page's aspect ratio. A 612x792 page with a 96 px height gives 96 / 1.294 = 74 px.
   */
  private void setPreviewSize() {
    // Calculate thumbnail size.
    if (mPreviewSize == null) {

      logger.d("Calculating thumbnail size.");
      mPreviewSize = new Point();
      final int pickerHeight = context.getResources().getDimensionPixelSize(R.dimen.toolbar_height) -4;

      // Keep the page proportions of the first page.
      PointF pageSize = mCore.getSinglePageSize(0);
      float scale = pageSize.y / pageSize.x;
      mPreviewSize.x = (int)(pickerHeight / scale);
      mPreviewSize.y = pickerHeight;
      logger.d(String.format(Locale.US, "Thumbnail size: %dx%d", mPreviewSize.x, mPreviewSize.y));
    }
  }

  /**
   * Does nothing if the view's layout params carry no margins.
   */
  public void setMargins (View v, int l, int t, int r, int b) {
    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      p.setMargins(l, t, r, b);
      v.requestLayout();
    }
  }

  /**
   * Stores the core and orientation, then sets the thumbnail path, the placeholder bitmap and the
   * preview size, in that order.
   */
  public void init(boolean landscape, int orientation, MuPDFCore core, String cacheSubDir) {
    mCore = core;
    mOrientation = orientation;
    isLandscape = landscape;

    StorageUtils.getFilesSubDirectory(context, "cache");
    File filesCacheSubDir = StorageUtils.getCacheSubDirectory(context, core.getFileName());

    // And then a name specific to this document.
    File file = new File(core.getFileName());
    String fileName = MD5.MD5Hash(file.getName());
    // This per-document directory is only logged; thumbnails are read from and written to
    // cacheSubDir.
    File filesCacheDocDir = new File(filesCacheSubDir, fileName);

    if (logger.isDebugEnabled()) {
      logger.d("  PDF file path:       " + core.getFileName());
      logger.d("  Cache sub dir:       " + filesCacheSubDir);
      logger.d("  Od Thumbnail cache dir: " + filesCacheDocDir);
      logger.d("  New Thumbnail cache dir: " + cacheSubDir);
    }
    mPath = cacheSubDir + File.separator;

    // One white 100x100 placeholder, shared by every AsyncDrawable while its thumbnail loads.
    mLoadingBitmap = GlideBitmapPool.getBitmap(100, 100, Bitmap.Config.RGB_565);

    Canvas c = new Canvas(mLoadingBitmap);
    c.drawColor(Color.WHITE);

    // Must follow the mCore assignment, because it reads the first page's size from the core.
    setPreviewSize();


  }

  /**
   * The placeholder drawable carries the task, so a later bind of the same holder can find that
   * task and cancel it or keep it.
   */
  private void drawPageImageView(PdfViewHolder holder, int position) {
    if (cancelPotentialWork(holder, position)) {
      final BitmapWorkerTask task = new BitmapWorkerTask(holder, position);
      final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mLoadingBitmap, task);
      holder.pdfImg.setImageDrawable(asyncDrawable);

      task.execute();

    }
  }


  /**
   * Returns null once a real bitmap has replaced the placeholder, or when there is no view.
   */
  private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    if (imageView != null) {
      final Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable) {
        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getBitmapWorkerTask();
      }
    }
    return null;
  }


  /**
   * Holds the task only weakly, so the drawable does not keep a finished or cancelled task alive.
   */
  private static class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

    AsyncDrawable(Resources res, Bitmap bitmap,
                  BitmapWorkerTask bitmapWorkerTask) {
      super(res, bitmap);
      bitmapWorkerTaskReference =
              new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    }

    BitmapWorkerTask getBitmapWorkerTask() {
      return bitmapWorkerTaskReference.get();
    }
  }

  // ----------------------------------------------------------------------------------------------
  private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     * A weak reference lets a holder that has been dropped be collected while its load is still
     * running.
     */
    private final WeakReference<PdfViewHolder> viewHolderReference;
    private int position;

    private BitmapWorkerTask(PdfViewHolder holder, int pos) {
      // Use a WeakReference to ensure the view holder can be garbage collected
      viewHolderReference = new WeakReference<>(holder);
      position = pos;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
      Bitmap d = null;

      // Runs on the AsyncTask background thread; with execute() the tasks run one after another on
      // a shared serial executor.
      d = getCachedBitmap(position);


      return d;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // A cancelled task's result is thrown away, so a page whose load was replaced never appears.
      if (isCancelled()) {
        bitmap = null;
      }

      if (viewHolderReference != null && bitmap != null) {
        final PdfViewHolder holder = viewHolderReference.get();
        if (holder != null) {
          final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(holder.pdfImg);
          // A recycled holder may have been rebound to another position, and then its drawable
          // points at a newer task; only the task still attached may set its bitmap.
          if (this == bitmapWorkerTask) {
            holder.pdfImg.setImageBitmap(bitmap);
          }
        }
      }
    }
  }

  /**
   * First tries the PNG at mPath plus position. If that is missing or cannot be read, it renders
   * the page at preview size into a pooled ARGB_8888 bitmap, converts it to RGB_565 and returns
   * the original to the pool. It then writes the result back as the cache file.
   */
  private Bitmap getCachedBitmap(final int position) {
    String thumbnailPath = mPath + position + ".png";
    File cachedBitmapFile = new File(thumbnailPath);
    Bitmap thumbnailBitmap = null;

    try {
      if (cachedBitmapFile.exists() && cachedBitmapFile.canRead()) {
        thumbnailBitmap = GlideBitmapFactory.decodeFile(thumbnailPath);
        return thumbnailBitmap;
      } else {
        logger.d("Thumbnail for page " + position + " not found in cache.");
      }
    } catch (OutOfMemoryError e) {
      logger.e("OutOfMemoryError loading cached bitmap.", e);
      cachedBitmapFile = null;
      thumbnailBitmap = null;
    } catch (Exception e) {
      logger.e("Error loading cached bitmap.", e);
      // A file that exists but fails to decode is deleted, so the render below replaces it.
      cachedBitmapFile.delete();
      thumbnailBitmap = null;
    }

    // Cached thumbnail does not exist. Render thumbnail.
    try {
      thumbnailBitmap = GlideBitmapPool.getBitmap(mPreviewSize.x, mPreviewSize.y, Bitmap.Config.ARGB_8888);

      mCore.drawSinglePage(position, thumbnailBitmap, mPreviewSize.x, mPreviewSize.y);

      Bitmap convertedBitmap = thumbnailBitmap.copy(Bitmap.Config.RGB_565, true);
      if (convertedBitmap == null) {
        logger.w("Failed to convert thumbnail bitmap format. Using original bitmap.");
      } else {
        // This should decrease memory allocation by 1/2 because ARGB8888 is 4 bytes per pixel
        // while RGB565 is 2 bytes per pixel.
        GlideBitmapPool.putBitmap(thumbnailBitmap);
        thumbnailBitmap = convertedBitmap;
      }
    } catch (OutOfMemoryError e) {
      logger.e("OutOfMemoryError loading cached bitmap.", e);
    } catch (Exception e) {
      logger.e("Error loading cached bitmap.", e);
    }

    logger.d("Caching thumbnail JPEG. to disk cache");

    // After an OutOfMemoryError on the cached file the reference is null and nothing is cached.
    if (thumbnailBitmap != null && cachedBitmapFile != null)
      try (FileOutputStream out = new FileOutputStream(cachedBitmapFile)) {

        // PNG is lossless, so the quality value 70 has no effect on the output.
        thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
      } catch (IOException e) {
        logger.w("Failed to save thumbnail to JPEG file. Deleting output file if it exists.", e);
        cachedBitmapFile.delete();
      }

    return thumbnailBitmap;


  }

  // If another bitmap was set -> cancel potential background work.
  private static boolean cancelPotentialWork(PdfViewHolder holder, int position) {
    // Returns true when the caller should start a new task: either the view has no task, or its
    // task was for another position and has just been cancelled.
    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(holder.pdfImg);

    if (bitmapWorkerTask != null) {
      int bitmapPosition = bitmapWorkerTask.position;
      if (bitmapPosition != position) {
        // Cancel current task
        bitmapWorkerTask.cancel(true);
      } else {
        // The same work is already in progress
        return false;
      }
    }
    // No task associated with imgview or another task processing
    return true;
  }

  /**
   * Looks up each child view once, when it is inflated, so binds do not search the layout again.
   */
  private static class PdfViewHolder extends RecyclerView.ViewHolder {
    ImageView pdfImg;
    TextView pageNum;
    TextView sectionName;
    ColorBarView stripColor;
    public int begin;
    public int end;

    PdfViewHolder(View itemView) {
      super(itemView);
      pdfImg = (ImageView) itemView.findViewById(R.id.agfapdfpagepicker_thumbnail_imageview);
      pageNum = (TextView) itemView.findViewById(R.id.agfapdfpagepicker_thumbnail_page_text);
      pageNum.setTypeface(Settings.getPlainTypeface());
      sectionName = (TextView) itemView.findViewById(R.id.agfapdfpagepicker_thumbnail_section_text);
      sectionName.setTypeface(Settings.getPlainTypeface());
      stripColor = (ColorBarView) itemView.findViewById(R.id.agfapdfpagepicker_thumbnail_strip_color);

    }
  }

  /**
   * Adds 35 px to the row width and 20 px to the image width, and derives the strip and section
   * heights as 1/14 and 1/8 of the image height. mThumbnailHeight is not reset, so after the first
   * bind only the offset changes the row height.
   */
  void setProperties(int width, int height, int thumbnailWidth, int thumbnailHeight, int PDFImgWidth, int PDFImgHeight, int pages, boolean isLandscape, float scale) {
    mPageIndex = 0; mFirstIndex = 0;
    mParentWidth = width;
    mParentHeight = height;

    mThumbnailWidth = thumbnailWidth + 35;
    mPDFImgWidth = PDFImgWidth + 20;
    mPDFImgHeight = PDFImgHeight;
    mColorStripHeight = mPDFImgHeight / 14;
    mSectionHeight = mPDFImgHeight / 8;
    mPages = pages;
    mscale = scale;
    this.isLandscape = isLandscape;

    // The factor is 30 in landscape and 10 in portrait when scale > 2, and 15 otherwise. For a
    // parent of 1920x1200 at scale 3 the offset is 1200 / 1920 × 30 × 3 = 56 in landscape, or 1200
    // / 1920 × 10 × 3 = 18 in portrait.
    int mXL = (mscale > 2) ? 30 : 15;
    int mXP = (mscale > 2) ? 10 : 15;
    boolean isOrientationLandscape = (mOrientation == 2);
    mThumbnailOffset = (int)((isOrientationLandscape) ? ((float)mParentHeight/(float)mParentWidth * mXL * mscale) :
            ((float)mParentHeight/(float)mParentWidth * mXP * mscale));
  }

  /**
   * Writes the PNG on a new thread so the caller does not wait for the disk. Nothing is written
   * until setThumbnailCacheLocation has set a directory.
   */
  private void storeThumbnailToFileCache( final int position, final Bitmap bitmap) {
    if (bitmap == null) {
      logger.w("Attempt to store NULL thumbnail bitmap to file.");
      return;
    }

    // Write the file on its own thread.
    Thread storeThumbnailThread = new Thread(new Runnable() {
      public void run() {
        if(thumbnailCacheDirectory != null) {
          String filename = thumbnailCacheDirectory +
                  "/" + String.valueOf(position) + ".png";
          final File thumbFile = new File(filename);
          try {
            thumbFile.createNewFile();

            FileOutputStream ofile = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ofile);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
    storeThumbnailThread.start();


    return;
  }

  /**
   * mkdir creates only the last directory level, so the parent must already exist; the result is
   * only logged.
   */
  public void setThumbnailCacheLocation(String location) {
    logger.d("setThumbnailCacheLocation: " + location);
    thumbnailCacheDirectory = location;
    File dir = new File(thumbnailCacheDirectory);
    boolean created = dir.exists();
    if (created == false)
      created = dir.mkdir();
    logger.v("created: " + created);
    return;
  }

  /**
   * Returns null when no cache location is set. Otherwise it decodes the page's PNG from that
   * directory, or gets the bitmap through getCachedBitmap (which also caches under mPath) and then
   * copies it here in the background.
   */
  private Bitmap getBitmapFromThumbnailCache(int pageNumber) {
    Bitmap bitmap = null;
    if (thumbnailCacheDirectory == null) {
      return bitmap;
    }
    String filename = thumbnailCacheDirectory + "/" + String.valueOf(pageNumber) + ".png";
    final File thumbFile = new File(filename);

    try {
      if (thumbFile.exists()) {
        bitmap = GlideBitmapFactory.decodeFile(filename);
      } else {
        // Render and cache the thumbnail.
        bitmap = getCachedBitmap(pageNumber);
        if (bitmap != null)
          storeThumbnailToFileCache(pageNumber, bitmap);
      }
    } catch (OutOfMemoryError e) {
      logger.e("OutOfMemoryError in getBitmapFromThumbnailCache", e);
    } catch (Exception e) {
      logger.e("Error in getBitmapFromThumbnailCache", e);
    }

    return bitmap;

  }


}
