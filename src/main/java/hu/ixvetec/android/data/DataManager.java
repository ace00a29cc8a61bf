/*
 * Builds placeholder article lists. getData returns count new Content objects that share the same
 * column name, caption, lead and three sample pictures, differing only in Id.
 */
package hu.ixvetec.android.data;

import java.util.ArrayList;

public class DataManager {
	
	public static int DATA_LEADER = 1;
	public static int DATA_GALLERY = 2;
	public static int DATA_ALL = 0;

	/**
	 * type and parentId are never read, so DATA_LEADER, DATA_GALLERY and DATA_ALL give the same
	 * list. Ids are index strings: count 3 gives "0", "1" and "2". A count of zero or less returns
	 * an empty list.
	 */
	public static ArrayList<Content> getData(int type, long parentId, int count) {
		ArrayList<Content> result = new ArrayList<Content>();
		
		for (int i=0; i<count; i++) {
			Content content = new Content();
			content.ColumnName = "Gazdaság";
			content.Id=""+i;
			content.Caption = "A betétesek bizalmát kockáztatja a kormány a takarékok átszabásával";
			content.Lead = "A szövetkezeti tagokat kilépésre ösztönözheti az új takarékszövetkezeti törvény, ami szélsőséges esetben akár betétesi rohamot is előidézhet."+
					" Az új szabályozás szerint ugyanis a kilépő tagoknak a részjegyeik névértékén felül a szövetkezetek tőkéjének rájuk eső részét is ki kell fizetni."+
					" Az így kapható összeg pedig már ösztönözhet a kilépésre, és ha ez tömegessé válik, megindíthatja a betéteseket is.";
			// Each item gets its own new list and Picture objects, sized 560x381, 560x373 and
			// 300x360.
			content.pictures = new ArrayList<Picture>();
			Picture p = new Picture();
			p.title = "Sample picture";
			p.url = "http://img6.media.example/image.aspx?id=a8accc3c-47e8-4198-bddc-9462e557af3b&view=7fcefbf8-ac48-4ee6-aef5-32203afa118c";
			p.width = 560;
			p.height = 381;
			content.pictures.add(p);
			p = new Picture();
			p.title = "Sample picture";
			p.url = "http://img7.media.example/image.aspx?id=cb41f315-6ee7-41ea-8374-0b2140175f3d&view=7fcefbf8-ac48-4ee6-aef5-32203afa118c";
			p.width = 560;
			p.height = 373;
			content.pictures.add(p);
			p = new Picture();
			p.title = "Sample picture";
			p.url = "http://img8.media.example/image.aspx?id=4a2acadd-d978-424a-a225-b0b069015680&view=2bc522d1-c844-4343-b563-d62642c68411";
			p.width = 300;
			p.height = 360;
			content.pictures.add(p);
			result.add(content);
		}
		return result;
	}
}
