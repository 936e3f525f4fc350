package com.selvavia.syncgooglephoto.ui;

/**
 * Calcul pur du « justified layout » : les médias conservent leur ratio et
 * sont répartis en lignes de hauteur commune, de sorte que chaque ligne
 * remplisse exactement la largeur disponible.
 *
 * <p>Classe sans dépendance JavaFX.</p>
 */
final class JustifiedLayout {

    /** Facteur max d'agrandissement de la dernière ligne pour remplir l'espace. */
    static final double LAST_ROW_MAX_STRETCH = 1.5;

    /** Position et taille d'une cellule. */
    record Cell(double x, double y, double width, double height) {
    }

    /** Cellules dans l'ordre des ratios + hauteur totale du contenu. */
    record Result(Cell[] cells, double height) {
    }

    private JustifiedLayout() {
    }

    /**
     * @param ratios       ratios largeur/hauteur, dans l'ordre d'affichage
     * @param width        largeur disponible (px)
     * @param gap          espacement entre cellules (px)
     * @param targetHeight hauteur de ligne cible (px)
     */
    static Result compute(double[] ratios, double width, double gap, double targetHeight) {
        int n = ratios.length;
        Cell[] cells = new Cell[n];
        double y = 0;
        int rowStart = 0;
        double sumRatio = 0;

        for (int i = 0; i < n; i++) {
            // Ratios are floored at 0.05, so a zero or negative ratio cannot leave sumRatio at
            // zero and make the row height infinite.
            sumRatio += Math.max(0.05, ratios[i]);
            int count = i - rowStart + 1;
            boolean last = i == n - 1;
            // Hauteur qui ferait tenir exactement la ligne dans la largeur.
            double available = width - (count - 1) * gap;
            double rowHeight = available / sumRatio;
            // Items are added until the row is short enough. Example: width 1000, gap 10, target
            // 200, all ratios 1.5. Three items give 980/4.5 ≈ 218 and four give 970/6 ≈ 162, so
            // the row closes at 162.
            if (rowHeight <= targetHeight || last) {
                // La ligne est assez pleine → on la ferme, justifiée.
                boolean justified = true;
                // With a target of 200, a last row that would exceed 300 px is kept at 200 px and
                // left unjustified.
                if (last && rowHeight > targetHeight * LAST_ROW_MAX_STRETCH) {
                    // Peu de médias : on garde la hauteur cible et on laisse le vide.
                    rowHeight = targetHeight;
                    justified = false;
                }
                rowHeight = Math.round(rowHeight);
                double x = 0;
                for (int j = rowStart; j <= i; j++) {
                    double w = Math.round(Math.max(0.05, ratios[j]) * rowHeight);
                    if (j == i && justified) {
                        w = width - x; // le dernier de la ligne absorbe l'arrondi
                    }
                    cells[j] = new Cell(x, y, w, rowHeight);
                    x += w + gap;
                }
                y += rowHeight + gap;
                rowStart = i + 1;
                sumRatio = 0;
            }
        }
        // The trailing gap is dropped. max(0) keeps an empty input at height 0 instead of -gap.
        return new Result(cells, Math.max(0, y - gap));
    }
}
