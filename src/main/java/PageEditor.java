import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Holds up to 51 pages taken from 84 index slots. Pages are packed in slot order, so the n-th
 * non-empty slot maps to pages[n].
 */
public final class PageEditor implements CommandListener {

    public String filePath;
    private Form form = null;
    private byte[][] pages = null;//Массив массивов с данными
    private short[] slotSizes = null;//Массив с размерами сегментов таблицы индексов
    private short[] pageSizes;//Массив с размерами страниц
    private int pageIndex;//Индекс текущей страницы
    private Command replaceCommand;
    private Command extractCommand;
    private Command nextCommand;

    public final void loadPages() {
        pageIndex = 0;
        pages = new byte[51][];
        pageSizes = new short[51];
        int j = 0;
        slotSizes = new short[84];    //Массив индексов
        try {
            // Each slot is a zero byte, then a signed short size, then that many page bytes only
            // when the size is positive.
            for (int i = 0; i < 84; i++){
                AOWDecode_i0.di.readByte();//Нулевой байт сегмента индекса
                slotSizes[i] = AOWDecode_i0.di.readShort();//Считать данные сегмента
                if (slotSizes[i] > 0){   //Есть данные
                    // j advances only on non-empty slots, so empty slots leave no gap in pages.
                    pages[j] = new byte[pageSizes[j] = slotSizes[i]];
                    AOWDecode_i0.di.readFully(pages[j]);//Считать страницу
                    j++;//Итерация массива сегментов данных
                }
            }
            AOWDecode_i0.di.close();
            AOWDecode_i0.inputFile.close();
            showPage();
        } catch (IOException e) {AOWDecode_i0.Alert(e.getMessage());}
    }

    public final void savePage(byte[] imageData) {//Пересохранить файл с новыми данными страницы
        // The size is written back as a short, so a page of 32768 bytes or more is refused.
        if (imageData.length > Short.MAX_VALUE) {AOWDecode_i0.Alert("Слишком большой файл!"); return;}
        pageSizes[pageIndex] = (short) imageData.length;
        pages[pageIndex] = imageData;
        try {
            FileConnection out = (FileConnection) Connector.open(filePath);
            if (out.exists()) {out.delete();}
            out.create();
            DataOutputStream fo = out.openDataOutputStream();   //Выходной поток с того же пути
            int j = 0;
            // The whole file is rewritten in the same slot layout loadPages reads. Empty slots
            // keep their stored size.
            for (int i = 0; i < 84; i++) {//Записать все сегменты
                fo.writeByte(0);
                if (slotSizes[i] > 0) {
                    fo.writeShort(pageSizes[j]);   //Сегмент индекса
                    fo.write(pages[j]);//Запись страницы
                    j++;//Итерация массива сегментов данных
                } else {
                    fo.writeShort(slotSizes[i]);
                }
            }
            // A 0xff byte follows the last slot.
            fo.write(0xff);
            fo.close();
            out.close();
            AOWDecode_i0.dsp.vibrate(1000);
            showPage();
        } catch (IOException e) {AOWDecode_i0.Alert(e.getMessage());}
    }

    private void showPage() {
        // The title doubles as the file name used by extract.
        form = new Form("i0" + pageIndex + ".png");
        replaceCommand = new Command("Заменить", Command.SCREEN, 0);
        extractCommand = new Command("Извлечь", Command.SCREEN, 1);
        // Commands are rebuilt with each form, and commandAction matches them by identity against
        // the latest ones.
        nextCommand = new Command(">>", Command.OK, 0);
        form.addCommand(nextCommand);
        form.addCommand(replaceCommand);
        form.addCommand(extractCommand);
        form.addCommand(new Command("Назад", Command.CANCEL, 0));
        form.setCommandListener(this);
        
        Image image = Image.createImage(pages[pageIndex], 0, pageSizes[pageIndex]);
        form.append(image);
        AOWDecode_i0.dsp.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == nextCommand) {//Отобразить следующую страницу
            // Cycles through the loaded pages, so the last one wraps to 0.
            pageIndex = (pageIndex < 50 && pages[pageIndex + 1] != null ? ++pageIndex : 0);
            showPage();
        } else if (c == replaceCommand) {//Заменить файл
            AOWDecode_i0.browser.mode = 1;
            AOWDecode_i0.browser.show();
        } else if (c == extractCommand) {//Извлечь файл
            try {
                // Writes into the same directory as filePath.
                FileConnection out = (FileConnection) Connector.open(filePath.substring(0, filePath.lastIndexOf('/') + 1) + form.getTitle());
                if (out.exists()){out.delete();}
                out.create();
                DataOutputStream fo = out.openDataOutputStream();
                fo.write(pages[pageIndex]);
                fo.close();
                out.close();
                AOWDecode_i0.Alert("Успешно!");   //Файл успешно сохранен
            } catch (IOException e){AOWDecode_i0.Alert(e.getMessage());}
        } else {AOWDecode_i0.browser.mode = 0;AOWDecode_i0.browser.show();}
    }
}
