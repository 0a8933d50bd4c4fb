/*
 * Fills a book list row: title, author, publisher and ISBN each disappear when empty, and the
 * cover bytes are decoded into the thumbnail. The row's minimum height follows the cover height,
 * scaled down when the cover is wider than 30% of the row. The delete image view is looked up once
 * in the constructor and handed out through a getter.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.book.Book;
import app.model2.Item;

import de.teldatix.android.eyeguidecf.bauma16.R;

public final class BookViewHolder extends ItemViewHolder
{
    final ImageView thumbnail;

    final TextView titleView;

    final TextView authorView;

    final TextView publisherView;

    final TextView isbnView;

    final ImageView deleteButton;

    public BookViewHolder(View view)
    {
        super(view, 17);

        thumbnail = (ImageView) view.findViewById(R.id.list_item_book_thumbnail);
        titleView = (TextView) view.findViewById(R.id.list_item_book_title);
        authorView = (TextView) view.findViewById(R.id.list_item_book_author);
        publisherView = (TextView) view.findViewById(R.id.list_item_book_publisher);
        isbnView = (TextView) view.findViewById(R.id.list_item_book_isbn);
        deleteButton = (ImageView) view.findViewById(R.id.list_item_book_delete);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a missing field frees its line. TextUtils.isEmpty treats
     * null as empty, so a null value is hidden too.
     */
    private void setTextOrHide(TextView view, String text)
    {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Shows the book's texts and cover; the item is at least as high as the (scaled) cover. */
    @Override
    public void bind(Item item)
    {
        Book book = (Book) item;

        setTextOrHide(titleView, book.getTitle());
        setTextOrHide(authorView, book.getAuthor());
        setTextOrHide(publisherView, book.getPublisher());
        setTextOrHide(isbnView, book.getIsbn());

        // ..also update thumbnail:
        int thumbnailH = 0;

        byte[] thumbnailBuff = book.getCover();
        // A null cover and bytes that BitmapFactory cannot decode both lead to a hidden thumbnail
        // and a minimum height of 0.
        Bitmap thumbnailImg = thumbnailBuff == null ? null
                : BitmapFactory.decodeByteArray(thumbnailBuff, 0, thumbnailBuff.length);
        if (thumbnailImg == null)
        {
            thumbnail.setVisibility(View.GONE);
        }
        else
        {
            thumbnailH = thumbnailImg.getHeight();
            thumbnail.setImageBitmap(thumbnailImg);
            thumbnail.setVisibility(View.VISIBLE);

            // Scale the height for a picture wider than 30% of the view width:
            final double ratio = 30; // max width ratio in percent
            final int itemW = itemView.getWidth();
            // Example: a 1000 px wide row gives 300, and a 600x400 cover then gets 300 * 400 / 600
            // = 200. A row not yet laid out has width 0, so any cover takes this branch and yields
            // 0.
            final int thresholdW = (int)(itemW * ratio / 100);
            if (thresholdW < thumbnailImg.getWidth())
            {
                final int imgW = thumbnailImg.getWidth();
                final int imgH = thumbnailImg.getHeight();

                thumbnailH = thresholdW * imgH / imgW;
            }
        }

        itemView.setMinimumHeight(thumbnailH);
    }

    @Override
    protected void reloadImage(Item item)
    {
        // unused
    }

    public final ImageView getDeleteButton()
    {
        return deleteButton;
    }
}
