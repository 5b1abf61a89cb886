import javax.microedition.lcdui.List;

/**
 * список с данными, обеспечивающими наполнение и работу
 **/
public final class OptionList extends List {
    /**
     * источник данных списка
     **/
    public FieldListener dataSource;

    /**
     * создаёт новый список с указанным источником данных
     */
    public OptionList(String title, int listType, FieldListener options) {
        super(title, listType);
        dataSource = options;
    }

    /**
     * удаляет все пункты и загружает их заново
     */
    public final void reloadItems() {
        if (dataSource == null || dataSource.optionLabels == null) {
            return;
        }

        // удаляем все пункты
        for (int i = size() - 1; i >= 0; i--) {
            delete(i);
        }

        // добавляем пункты текущей группы источника
        int optionsLength = dataSource.optionChecked[dataSource.currentRow].length;
        for (int i = 0; i < optionsLength; i++) {
            String item = dataSource.optionLabels[dataSource.currentRow][i];
            if (item != null) {
                int idx = append(item, null);
                if (dataSource.multiSelect || dataSource.optionChecked[dataSource.currentRow][i]) {
                    setSelectedIndex(idx, dataSource.optionChecked[dataSource.currentRow][i]);
                }
            }
        }

        if (!dataSource.multiSelect && dataSource.optionCapacity > 50) {
            append(Resources.getString(104) + "...", null);
        }
    }

}
