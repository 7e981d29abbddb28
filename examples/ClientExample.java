/*
 * Runs the client API once from start to end. It connects to the database URL given as the first
 * argument, or to a built-in default, and opens an accessor on the library collection with the DOM
 * object model. It inserts one book document, queries for books with that title and prints each
 * hit as text. All steps use the one connection, which is closed last.
 */
import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;

import java.io.StringWriter;

/** The client API in short: connect, insert, query, close. */
public class ClientExample {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://localhost:4010/tamino/mydb";
        TConnection connection = TConnectionFactory.getInstance().newConnection(url);
        TXMLObjectAccessor books = connection.newXMLObjectAccessor(TAccessLocation.newInstance("library"),
            TDOMObjectModel.getInstance());

        TXMLObject book = TXMLObject.newInstance("<book><title>Dune</title></book>");
        books.insert(book);
        System.out.println("inserted " + book.getDoctype() + " with ino:id " + book.getId());

        TXMLObjectIterator found = books.query(TQuery.newInstance("book[title=\"Dune\"]")).getXMLObjectIterator();
        while (found.hasNext()) {
            StringWriter text = new StringWriter();
            // writeTo fills the StringWriter with the document's XML so the hit can be printed as
            // text.
            found.next().writeTo(text);
            System.out.println("found " + text);
        }
        connection.close();
    }
}
