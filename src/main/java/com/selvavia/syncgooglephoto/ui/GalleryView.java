/*
 * Shows a list of media items as a scrollable gallery of month sections, each laid out as a
 * justified grid, with a toolbar for a type filter, a filename search and row-height zoom, and a
 * full-window lightbox overlay. setItems sorts the items newest month first and pairs Live Photo
 * stills with their videos. applyFilters then builds visibleItems, and rebuildSections turns that
 * list into Section nodes. relayout recomputes tile geometry whenever the width or tile size
 * changes, while materializeVisible creates tile nodes only for sections within one viewport
 * height of the visible area and removes the others. Lightbox positions are indexes into
 * visibleItems, which each Section reaches through its offset.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.viewer.ViewerItem;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Galerie « Google Photos » : sections par mois, grille justifiée, filtre
 * photos/vidéos, recherche par nom, zoom, clavier, Live Photo (badge cliquable).
 *
 * <p>Les vignettes ne sont créées que pour les sections proches de la zone
 * visible ; la lightbox est intégrée en overlay.
 */
public final class GalleryView extends StackPane {

    /**
     * Bounds for the row height, shared by the slider range and the Ctrl+wheel clamp.
     */
    private static final double MIN_TILE = 72;
    private static final double MAX_TILE = 360;
    /**
     * Spacing in pixels between tiles, passed to JustifiedLayout for each section.
     */
    private static final double GAP = 6;
    /**
     * Sentinel month for items whose path yields no year and month; year 1 makes it sort after any
     * later month in the newest-first order.
     */
    private static final YearMonth UNDATED = YearMonth.of(1, 1);
    /**
     * Formats item timestamps for captions and tooltips, using the system default zone.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Receives user-facing messages, such as a month with no media or a failed external open.
     */
    private final Consumer<String> log;
    private final Label counterLabel = new Label("0 élément");
    private final Slider zoomSlider = new Slider(MIN_TILE, MAX_TILE, 160);
    private final TextField searchField = new TextField();
    private final ToggleGroup filterGroup = new ToggleGroup();

    private final VBox sectionsBox = new VBox(14);
    private final ScrollPane scroll = new ScrollPane(sectionsBox);
    private final Label emptyLabel = new Label("Aucun média. Lancez une synchronisation ou un import Takeout.");

    private final StackPane lightbox = new StackPane();
    private final ImageView lightboxImage = new ImageView();
    private final Label lightboxCaption = new Label();

    /**
     * Run as-is by the Refresh button; the view itself reloads nothing here.
     */
    private final Runnable onRefresh;
    /** Lancé depuis la toolbar : recrée les vignettes des photos couchées. */
    private Runnable onFixOrientation;
    /** Lancé depuis la toolbar : scan doublons (même nom, octets différents). */
    private Runnable onFindDuplicates;
    /**
     * Every loaded item in display order (month descending, then timestamp descending); filters
     * read from it and never modify it.
     */
    private List<ViewerItem> allItems = List.of();
    /** Photo d'un Live Photo -> sa vidéo frère (clic sur le badge). */
    private final Map<ViewerItem, ViewerItem> livePartners = new IdentityHashMap<>();
    /** Ensemble filtré courant (index = position lightbox). */
    private List<ViewerItem> visibleItems = List.of();
    /**
     * Month sections in the same order as the sectionsBox children, rebuilt on each filter change.
     */
    private final List<Section> sections = new ArrayList<>();
    /**
     * Position in visibleItems of the item shown in the lightbox, -1 before the first opening.
     */
    private int lightboxIndex = -1;

    // Taille de vignette : propriété unique = zoom slider + Ctrl/molette
    private final DoubleProperty tileSizeProperty = new SimpleDoubleProperty(160);
    /**
     * Plain copy of tileSizeProperty read by the layout code; it changes only through setTileSize.
     */
    private double tileSize = 160;
    /**
     * Aspect-ratio lookup keyed by thumbnail path; it is given relayout as a callback so it can
     * trigger a new layout.
     */
    private final AspectRatioCache ratios = new AspectRatioCache(this::relayout);

    /** Mois demandé avant que les items soient chargés. */
    private YearMonth pendingMonth;

    /**
     * Only stores the callbacks and builds the node tree; items arrive later through setItems.
     */
    public GalleryView(Consumer<String> log, Runnable onRefresh) {
        this.log = log;
        this.onRefresh = onRefresh;
        build();
    }

    /** Branche l'action « Orientation » de la toolbar. */
    public void setOnFixOrientation(Runnable action) {
        this.onFixOrientation = action;
    }

    /** Branche la détection de doublons. */
    public void setOnFindDuplicates(Runnable action) {
        this.onFindDuplicates = action;
    }

    /** Active le cache de ratios. */
    public void setRatioCacheFile(Path file) {
        ratios.setCacheFile(file);
    }

    // ------------------------------------------------------------------ UI

    private void build() {
        getStyleClass().add("gallery-root");

        Label title = new Label("Galerie");
        title.getStyleClass().add("gallery-title");
        counterLabel.getStyleClass().add("gallery-counter");

        ToggleButton all = filterToggle("Tout", "all", true);
        ToggleButton photos = filterToggle("Photos", "photo", false);
        ToggleButton videos = filterToggle("Vidéos", "video", false);
        HBox filters = new HBox(0, all, photos, videos);
        filters.getStyleClass().add("gallery-segment");

        searchField.setPromptText("Rechercher un nom de fichier…");
        searchField.getStyleClass().add("gallery-search");
        searchField.setPrefWidth(220);
        // Every keystroke re-filters the items and rebuilds all sections.
        searchField.textProperty().addListener((o, a, b) -> applyFilters());

        Label zoomOut = new Label("▫");
        zoomOut.getStyleClass().add("gallery-zoom-icon");
        Label zoomIn = new Label("◻");
        zoomIn.getStyleClass().add("gallery-zoom-icon");
        zoomSlider.setPrefWidth(160);
        zoomSlider.getStyleClass().add("gallery-zoom");
        zoomSlider.setTooltip(new Tooltip("Hauteur des rangées (Ctrl + molette aussi)"));
        // Slider and property stay in sync in both directions, so setting the slider from
        // Ctrl+wheel still reaches the listener below, which applies the size.
        zoomSlider.valueProperty().bindBidirectional(tileSizeProperty);
        tileSizeProperty.addListener((o, a, b) -> setTileSize(b.doubleValue()));
        HBox zoomBox = new HBox(6, zoomOut, zoomSlider, zoomIn);
        zoomBox.setAlignment(Pos.CENTER_LEFT);

        Button refresh = new Button("Rafraîchir");
        refresh.setOnAction(e -> onRefresh.run());

        Button orientation = new Button("Orientation");
        orientation.setTooltip(new Tooltip(
                "Recrée les vignettes des photos tournées (orientation EXIF) : "
                        + "à lancer une fois si des photos apparaissent couchées ou à l'envers."));
        orientation.setOnAction(e -> {
            if (onFixOrientation != null) onFixOrientation.run();
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button duplicates = new Button("Doublons");
        duplicates.setTooltip(new Tooltip(
                "Repère les copies d'une même photo (même nom, mêmes dimensions, "
                        + "octets différents : recompression Google) et propose de garder la meilleure."));
        duplicates.setOnAction(e -> {
            if (onFindDuplicates != null) onFindDuplicates.run();
        });

        HBox toolbar = new HBox(12, title, counterLabel, filters, searchField,
                spacer, zoomBox, duplicates, orientation, refresh);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        // Ces contrôles ne descendent pas sous leur largeur naturelle ; le
        // compteur, la recherche et le zoom absorbent le manque de place.
        for (Node n : List.of(title, filters, zoomBox, duplicates, orientation, refresh)) {
            if (n instanceof Region region) region.setMinWidth(Region.USE_PREF_SIZE);
        }
        counterLabel.setMinWidth(0);
        searchField.setMinWidth(90);
        // This later value replaces the 160 set above.
        zoomSlider.setPrefWidth(120);
        toolbar.getStyleClass().add("gallery-toolbar");
        toolbar.setMinHeight(USE_PREF_SIZE);
        sectionsBox.setPadding(new Insets(12, 14, 24, 14));
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("gallery-scroll");
        // Scrolling only changes which sections hold tiles; geometry is left as is.
        scroll.vvalueProperty().addListener((o, a, b) -> materializeVisible());
        // A new viewport width changes the justified rows, so geometry is recomputed before
        // deciding which sections are near the view.
        scroll.viewportBoundsProperty().addListener((o, a, b) -> {
            relayout();
            materializeVisible();
        });
        // A filter rather than a handler, so the ScrollPane never scrolls on Ctrl+wheel; each
        // notch moves the row height by 16 px, e.g. 160 becomes 176 upward, clamped to 72..360.
        scroll.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.isControlDown()) { // Ctrl + molette = zoom
                double next = Math.max(MIN_TILE, Math.min(MAX_TILE,
                        tileSize + (e.getDeltaY() > 0 ? 16 : -16)));
                zoomSlider.setValue(next);
                e.consume();
            }
        });

        emptyLabel.getStyleClass().add("gallery-empty");
        // emptyLabel sits over the scroll pane and is shown only when visibleItems is empty (see
        // rebuildSections).
        StackPane content = new StackPane(scroll, emptyLabel);
        StackPane.setAlignment(emptyLabel, Pos.CENTER);
        content.setMinSize(0, 0); // découpler minWidth/prefWidth ScrollPane↔StackPane
        scroll.setMinSize(0, 0);
        VBox.setVgrow(content, Priority.ALWAYS);
        VBox page = new VBox(toolbar, content);
        page.setMinSize(0, 0);
        setMinSize(0, 0);

        // Lightbox : plein écran avec navigation et barre du bas.
        buildLightbox();

        // The lightbox is added last so it stacks above the page; it stays hidden until
        // showLightbox.
        getChildren().addAll(page, lightbox);
        lightbox.setVisible(false);

        // Clavier : n'agit que lorsque la lightbox est ouverte
        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // As a root event filter this runs before any child sees the key; the arrow keys step
            // through visibleItems, and showLightbox clamps at both ends.
            if (!lightbox.isVisible()) return;
            if (e.getCode() == KeyCode.ESCAPE) {
                closeLightbox();
                e.consume();
            } else if (e.getCode() == KeyCode.LEFT) {
                showLightbox(lightboxIndex - 1);
                e.consume();
            } else if (e.getCode() == KeyCode.RIGHT) {
                showLightbox(lightboxIndex + 1);
                e.consume();
            }
        });
    }

    /**
     * Creates one segment button whose user data is the filter key that applyFilters reads ("all",
     * "photo" or "video").
     */
    private ToggleButton filterToggle(String text, String key, boolean selected) {
        ToggleButton t = new ToggleButton(text);
        t.setUserData(key);
        t.setToggleGroup(filterGroup);
        t.setSelected(selected);
        t.getStyleClass().add("gallery-segment-button");
        // au moins un actif en permanence
        t.setOnAction(e -> {
            // Clicking the already selected button would leave the group without a selection;
            // reselecting it keeps getSelectedToggle non-null.
            if (!t.isSelected()) t.setSelected(true);
            applyFilters();
        });
        return t;
    }

    /**
     * Assembles the overlay: the image in the center, navigation and close buttons at the edges,
     * the caption bar at the bottom.
     */
    private void buildLightbox() {
        lightbox.getStyleClass().add("gallery-lightbox");
        lightboxImage.setPreserveRatio(true);
        lightboxImage.setSmooth(true);
        // The image fits inside the overlay minus 140 px of width and 120 px of height, keeping
        // its ratio.
        lightboxImage.fitWidthProperty().bind(lightbox.widthProperty().subtract(140));
        lightboxImage.fitHeightProperty().bind(lightbox.heightProperty().subtract(120));

        Button prev = navButton("‹", () -> showLightbox(lightboxIndex - 1));
        Button next = navButton("›", () -> showLightbox(lightboxIndex + 1));
        Button close = navButton("✕", this::closeLightbox);
        Button open = new Button("Ouvrir dans l'application");
        open.getStyleClass().add("gallery-lightbox-open");
        open.setOnAction(e -> openExternally(currentLightboxItem()));
        open.setOnMouseClicked(e -> e.consume()); // ne ferme pas la lightbox

        lightboxCaption.getStyleClass().add("gallery-lightbox-caption");
        HBox bottom = new HBox(14, lightboxCaption, open);
        bottom.setAlignment(Pos.CENTER);
        // Clicks on the bar itself are consumed so they do not close the overlay.
        bottom.setOnMouseClicked(e -> e.consume());
        // Hauteur limitée à sa taille naturelle : la barre ne couvre pas l'image.
        bottom.setMaxHeight(USE_PREF_SIZE);
        bottom.setPickOnBounds(false); // la zone vide laisse passer les clics vers le fond
        bottom.setPadding(new Insets(0, 0, 14, 0));

        StackPane.setAlignment(prev, Pos.CENTER_LEFT);
        StackPane.setAlignment(next, Pos.CENTER_RIGHT);
        StackPane.setAlignment(close, Pos.TOP_RIGHT);
        StackPane.setAlignment(bottom, Pos.BOTTOM_CENTER);
        StackPane.setMargin(prev, new Insets(0, 0, 0, 16));
        StackPane.setMargin(next, new Insets(0, 16, 0, 0));
        StackPane.setMargin(close, new Insets(16, 16, 0, 0));

        lightbox.getChildren().addAll(lightboxImage, prev, next, close, bottom);
        lightbox.setFocusTraversable(true);
        // Only clicks landing on the backdrop or on the image close the overlay; the buttons and
        // the bar consume their own clicks.
        lightbox.setOnMouseClicked(e -> {
            if (e.getTarget() == lightbox || e.getTarget() == lightboxImage) closeLightbox();
        });
        // Wheel down moves to the next item and wheel up to the previous one; consuming the event
        // keeps the gallery behind from scrolling.
        lightbox.setOnScroll(e -> {
            if (e.getDeltaY() < 0) showLightbox(lightboxIndex + 1);
            else if (e.getDeltaY() > 0) showLightbox(lightboxIndex - 1);
            e.consume();
        });
    }

    /**
     * Builds an overlay button that runs action, consumes its clicks and is skipped by focus
     * traversal.
     */
    private Button navButton(String text, Runnable action) {
        Button b = new Button(text);
        b.getStyleClass().add("gallery-nav");
        b.setOnAction(e -> action.run());
        b.setOnMouseClicked(e -> e.consume()); // ne ferme pas la lightbox
        b.setFocusTraversable(false);
        return b;
    }

    // ------------------------------------------------------------ modèle

    /** Charge les items : groupement mois, tri chronologique, Live Photo. */
    public void setItems(List<ViewerItem> items) {
        // A null list is treated as empty; sorting a copy leaves the caller's list untouched.
        List<ViewerItem> sorted = new ArrayList<>(items != null ? items : List.of());
        // plus récent d'abord, comme Google Photos
        sorted.sort(Comparator.comparing(GalleryView::monthOf).reversed()
                .thenComparing(ViewerItem::getTimestamp, Comparator.reverseOrder()));
        // Sorting by the path-derived month first keeps each month's items contiguous, which
        // rebuildSections and the Section offsets rely on.
        this.allItems = sorted;

        // Live Photo : photo ↔ vidéo partageant (dossier, base de nom)
        livePartners.clear();
        // Keys are the parent folder plus the lower-cased base name; putIfAbsent keeps the first
        // photo in sorted order when several share a key.
        Map<String, ViewerItem> photosByKey = new HashMap<>();
        for (ViewerItem it : sorted) {
            if (!it.isVideo()) photosByKey.putIfAbsent(liveKey(it), it);
        }
        // Each video is linked to the photo with the same key unless that photo already has a
        // partner, so a photo gets at most one video and any extra videos with that key stay
        // ordinary items.
        for (ViewerItem it : sorted) {
            if (!it.isVideo()) continue;
            ViewerItem photo = photosByKey.get(liveKey(it));
            if (photo != null && !livePartners.containsKey(photo)) {
                livePartners.put(photo, it);
            }
        }
        // Recomputes visibleItems, the counter and the sections for the new list.
        applyFilters();
        // Mois demandé avant le chargement des items : on attend que les
        // sections soient en place.
        if (pendingMonth != null) {
            // Cleared before scheduling so a second call cannot replay it; runLater lets the new
            // sections be laid out first.
            YearMonth target = pendingMonth;
            pendingMonth = null;
            Platform.runLater(() -> showMonth(target));
        }
    }

    /**
     * Fait défiler jusqu'à l'en-tête du mois demandé. Sans effet (hormis un
     * message) si le mois n'a aucun média.
     */
    public void showMonth(YearMonth target) {
        if (target == null) return;
        // Items pas encore chargés : différé jusqu'à setItems.
        if (allItems.isEmpty()) {
            // An empty gallery has no sections to search yet, so the month is kept and replayed by
            // setItems.
            pendingMonth = target;
            return;
        }
        // La recherche ou le filtre peuvent masquer le mois : on les
        // réinitialise avant de le chercher.
        boolean reset = false;
        if (searchField.getText() != null && !searchField.getText().isEmpty()) {
            searchField.clear();
            reset = true;
        }
        for (Toggle t : filterGroup.getToggles()) {
            // Selecting the "all" toggle makes the group deselect the others.
            if ("all".equals(String.valueOf(t.getUserData())) && !t.isSelected()) {
                t.setSelected(true);
                reset = true;
            }
        }
        // Sections are rebuilt only after a reset; otherwise the current ones already hold every
        // visible month.
        if (reset) applyFilters();
        // Matches by equality with each section's month; undated items match only UNDATED.
        Section target2 = sections.stream()
                .filter(s -> s.month.equals(target)).findFirst().orElse(null);
        if (target2 == null) {
            log.accept("Aucune photo pour " + monthLabel(target) + " dans la galerie.");
            return;
        }
        final Section found = target2;
        Platform.runLater(() -> {
            // Layout frais, puis vvalue = position / plage défilable.
            sectionsBox.applyCss();
            sectionsBox.layout();
            // Example: 3000 px of content and a 600 px viewport give a range of 2400; a header at
            // y 1208 gives pos 1200 and vvalue 0.5. The range is at least 1, so there is no
            // division by zero when everything fits.
            double max = Math.max(1, sectionsBox.getHeight()
                    - scroll.getViewportBounds().getHeight());
            // The 8 px offset leaves a little space above the header.
            double pos = found.node.getBoundsInParent().getMinY() - 8;
            scroll.setVvalue(Math.max(0.0, Math.min(1.0, pos / max)));
            materializeVisible();
        });
    }

    /** Statut affiché à la place du compteur. */
    public void setStatus(String s) {
        // The text stays only until the next applyFilters, which rewrites the counter.
        counterLabel.setText(s);
    }

    /**
     * Example: /photos/2023/05/IMG_1.HEIC and /photos/2023/05/img_1.mov both give
     * /photos/2023/05/img_1. A name whose only dot is its first character keeps its full name as
     * the base.
     */
    private static String liveKey(ViewerItem it) {
        Path p = it.getOriginalPath();
        String name = p.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return (p.getParent() != null ? p.getParent().toString() : "") + "/" + base.toLowerCase(java.util.Locale.ROOT);
    }

    private void applyFilters() {
        // A null selection falls back to "all".
        String filter = filterGroup.getSelectedToggle() != null
                ? String.valueOf(filterGroup.getSelectedToggle().getUserData()) : "all";
        String query = searchField.getText() != null
                ? searchField.getText().trim().toLowerCase(java.util.Locale.ROOT) : "";

        // Identity-based set of every video paired with a photo, used to hide those videos outside
        // the video filter.
        Set<ViewerItem> liveVideos = Collections.newSetFromMap(new IdentityHashMap<>());
        liveVideos.addAll(livePartners.values());

        List<ViewerItem> filtered = new ArrayList<>();
        for (ViewerItem it : allItems) {
            if ("photo".equals(filter) && it.isVideo()) continue;
            if ("video".equals(filter) && !it.isVideo()) continue;
            // le filtre photos/tout masque les vidéos Live Photo (la photo porte le badge)
            if (!"video".equals(filter) && liveVideos.contains(it)) continue;
            // Search is a case-insensitive substring match on the file name only, not on the
            // folders.
            if (!query.isEmpty() && !it.getOriginalPath().getFileName().toString()
                    .toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
            filtered.add(it);
        }
        visibleItems = filtered;

        // Counts come from the filtered list, so hidden Live videos are not counted as videos.
        long videos = filtered.stream().filter(ViewerItem::isVideo).count();
        // Under the video filter no photo is visible, so the Live count is set to 0 directly.
        long live = "video".equals(filter) ? 0
                : filtered.stream().filter(livePartners::containsKey).count();
        // Example: 10 items with 2 videos and 3 paired photos give "10 éléments · 8 photos · 2
        // vidéos · 3 Live", with grouping separators from the default locale.
        counterLabel.setText(String.format("%,d éléments · %,d photos · %,d vidéos",
                filtered.size(), filtered.size() - videos, videos)
                + (live > 0 ? String.format(" · %,d Live", live) : ""));

        rebuildSections();
    }

    /**
     * Discards every Section and its nodes and creates new ones, so all tiles are recreated later
     * by materializeVisible.
     */
    private void rebuildSections() {
        sections.clear();
        sectionsBox.getChildren().clear();
        emptyLabel.setVisible(visibleItems.isEmpty());

        // groupement par mois, en conservant l'ordre (plus récent d'abord)
        Map<YearMonth, List<ViewerItem>> byMonth = new LinkedHashMap<>();
        for (ViewerItem it : visibleItems) {
            byMonth.computeIfAbsent(monthOf(it), k -> new ArrayList<>()).add(it);
        }
        // offset is the index in visibleItems of a section's first item; because each month's
        // items are contiguous, offset + i is the lightbox index of its i-th tile. Example:
        // sections of 5 and 3 items get offsets 0 and 5.
        int offset = 0;
        for (Map.Entry<YearMonth, List<ViewerItem>> e : byMonth.entrySet()) {
            Section section = new Section(e.getKey(), e.getValue(), offset);
            offset += e.getValue().size();
            sections.add(section);
            sectionsBox.getChildren().add(section.node);
        }
        // Geometry is set now so the grids reserve their height, but tiles are created only after
        // a layout pass, once the section positions are known.
        relayout();
        Platform.runLater(this::materializeVisible);
    }

    /** Nouvelle taille de vignette (slider/Ctrl+molette) : relayout + matérialisation. */
    private void setTileSize(double size) {
        // Called from the property listener, so slider drags and Ctrl+wheel both end up here.
        this.tileSize = size;
        relayout();
        materializeVisible();
    }

    private void relayout() {
        // Largeur du viewport moins le padding horizontal et 2 px de marge.
        double width = Math.max(200, scroll.getViewportBounds().getWidth()
                - sectionsBox.getPadding().getLeft() - sectionsBox.getPadding().getRight() - 2);
        // Example: a 1000 px viewport minus 14 + 14 of padding and 2 gives 970 px rows; the width
        // never goes below 200.
        for (Section s : sections) {
            s.relayout(width, tileSize);
        }
    }

    /** Crée les vignettes des sections visibles, démonte les autres. */
    private void materializeVisible() {
        Bounds vp = scroll.getViewportBounds();
        if (vp == null || sections.isEmpty()) return;
        // contentHeight is the full height of the sections; the scrollable range is that minus the
        // viewport height, as in showMonth.
        double contentHeight = Math.max(1, sectionsBox.getHeight());
        double top = scroll.getVvalue() * Math.max(0, contentHeight - vp.getHeight());
        double bottom = top + vp.getHeight();
        // Example: a 600 px viewport, 3000 px of content and vvalue 0.5 give top 1200 and bottom
        // 1800; with the 600 margin, sections overlapping 600..2400 keep or get tiles and the rest
        // are released.
        double margin = vp.getHeight(); // une page d'avance
        for (Section s : sections) {
            // Section positions come from their reserved grid heights, so they hold even for
            // sections without tiles.
            double y = s.node.getBoundsInParent().getMinY();
            double h = s.node.getBoundsInParent().getHeight();
            boolean visible = y + h >= top - margin && y <= bottom + margin;
            if (visible) s.materialize();
            else s.release();
        }
    }

    // ----------------------------------------------------------- lightbox

    private ViewerItem currentLightboxItem() {
        // Returns null when the index is -1 or beyond the current list, and openExternally ignores
        // null.
        return lightboxIndex >= 0 && lightboxIndex < visibleItems.size()
                ? visibleItems.get(lightboxIndex) : null;
    }

    private void showLightbox(int index) {
        // Any index is clamped, so going back from the first item or forward from the last stays
        // in place.
        if (visibleItems.isEmpty()) return;
        int clamped = Math.max(0, Math.min(visibleItems.size() - 1, index));
        lightboxIndex = clamped;
        ViewerItem it = visibleItems.get(clamped);
        // The thumbnail loads in the background and serves as the video frame, or as the fallback
        // when a photo fails to decode.
        Image thumb = it.getThumbnailPath() != null
                ? new Image(it.getThumbnailPath().toUri().toString(), true) : null;
        if (it.isVideo()) {
            lightboxImage.setImage(thumb);
        } else {
            // Loaded at natural size in the background, so the overlay can appear before decoding
            // finishes.
            Image full = new Image(it.getOriginalPath().toUri().toString(),
                    0, 0, true, true, true);
            lightboxImage.setImage(full);
            // Format non décodable (HEIC...) : on retombe sur la vignette.
            full.errorProperty().addListener((o, a, isError) -> {
                // The check on the current image ignores errors from an image the user has already
                // moved away from.
                if (isError && lightboxImage.getImage() == full) {
                    lightboxImage.setImage(thumb);
                    lightboxCaption.setText(lightboxCaption.getText()
                            + "  ·  aperçu (format non affichable, ouvrez dans l'application)");
                }
            });
        }
        String size;
        // A missing or unreadable file shows "?" instead of breaking the caption.
        try {
            size = formatBytes(Files.size(it.getOriginalPath()));
        } catch (Exception e) {
            size = "?";
        }
        lightboxCaption.setText(String.format("%s  ·  %s  ·  %s  ·  %d / %d%s",
                it.getOriginalPath().getFileName(),
                DATE_FMT.format(it.getTimestamp()),
                size, clamped + 1, visibleItems.size(),
                it.isVideo() ? "  ·  vidéo" : ""));
        // The fade runs only when the overlay opens, not when moving between items.
        if (!lightbox.isVisible()) {
            lightbox.setVisible(true);
            lightbox.setOpacity(0);
            FadeTransition fade = new FadeTransition(Duration.millis(140), lightbox);
            fade.setToValue(1);
            fade.play();
        }
        // Focus on the overlay lets the key filter and the buttons work without a click first.
        lightbox.requestFocus();
    }

    private void closeLightbox() {
        lightbox.setVisible(false);
        // Dropping the image releases the full-size picture while the overlay is hidden.
        lightboxImage.setImage(null);
        scroll.requestFocus();
    }

    private void openExternally(ViewerItem it) {
        if (it == null) return;
        // Opened off the FX thread: on Linux, Desktop.open waits for the GTK lock the FX thread holds.
        Thread opener = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(it.getOriginalPath().toFile());
            } catch (Exception e) {
                Platform.runLater(() -> log.accept("Impossible d'ouvrir " + it.getOriginalPath() + ": " + e.getMessage()));
            }
        }, "open-original");
        // A daemon thread, so a blocked open never keeps the application from exiting; failures
        // are logged back on the FX thread.
        opener.setDaemon(true);
        opener.start();
    }

    // ----------------------------------------------------------- sections

    private static YearMonth monthOf(ViewerItem it) {
        // Example: .../2024/03/IMG.jpg gives March 2024. Non-numeric folder names, a month outside
        // 1..12 or a path with fewer than two parents all end in UNDATED.
        Path rel = it.getOriginalPath();
        try {
            // structure <année>/<mois>/<fichier>
            Path month = rel.getParent();
            Path year = month != null ? month.getParent() : null;
            if (month != null && year != null) {
                return YearMonth.of(Integer.parseInt(year.getFileName().toString()),
                        Integer.parseInt(month.getFileName().toString()));
            }
        } catch (Exception ignored) {
        }
        return UNDATED;
    }

    private static String monthLabel(YearMonth ym) {
        if (UNDATED.equals(ym)) return "Date inconnue";
        // Example: March 2024 gives "Mars 2024", the French month name with its first letter
        // upper-cased.
        String name = ym.getMonth().getDisplayName(TextStyle.FULL, Locale.FRENCH);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + ym.getYear();
    }

    /**
     * Below 1024 bytes the value is printed in "o"; otherwise it is divided by 1024 until it is
     * under 1024 or reaches "To". Example: 1536 gives 1.5 Ko and 5000000 gives 4.8 Mo, with the
     * decimal separator of the default locale.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " o";
        double value = bytes;
        String[] units = {"Ko", "Mo", "Go", "To"};
        int idx = -1;
        while (value >= 1024 && idx < units.length - 1) {
            value /= 1024;
            idx++;
        }
        return String.format("%.1f %s", value, units[idx]);
    }

    /** Section d'un mois (style Google Photos « Janvier 2025 ») : en-tête et grille justifiée. */
    private final class Section {
        /**
         * A section owns its items and their geometry arrays and, while materialized, one tile
         * node per item; the tiles exist only while the section is near the view.
         */
        final YearMonth month;
        final List<ViewerItem> items;
        /**
         * Index in visibleItems of items.get(0).
         */
        final int offset;
        final VBox node = new VBox(8);
        final Pane grid = new Pane();
        /**
         * True while the tile nodes are in the grid; materialize and release toggle it and return
         * early when it is already in the wanted state.
         */
        boolean materialized;
        // Géométrie courante (taille dynamique via le slider zoom)
        final double[] tx, ty, tw, th;
        /** Vignettes montées. */
        final List<StackPane> tiles = new ArrayList<>();

        /**
         * The geometry arrays are sized once to the item count and filled by relayout; the header
         * shows the month label, the item count and any video count.
         */
        Section(YearMonth month, List<ViewerItem> items, int offset) {
            this.month = month;
            this.items = items;
            this.offset = offset;
            this.tx = new double[items.size()];
            this.ty = new double[items.size()];
            this.tw = new double[items.size()];
            this.th = new double[items.size()];
            long videos = items.stream().filter(ViewerItem::isVideo).count();
            Label header = new Label(monthLabel(month));
            header.getStyleClass().add("gallery-month");
            Label count = new Label(String.format("%,d", items.size())
                    + (videos > 0 ? " · " + videos + " vidéo(s)" : ""));
            count.getStyleClass().add("gallery-month-count");
            HBox head = new HBox(10, header, count);
            head.setAlignment(Pos.BASELINE_LEFT);
            grid.getStyleClass().add("gallery-grid");
            node.getChildren().addAll(head, grid);
            node.getStyleClass().add("gallery-section");
        }

        /**
         * Asks the ratio cache for each thumbnail's ratio on every call, then stores the
         * JustifiedLayout cells in the parallel arrays at the same indexes as items.
         */
        void relayout(double width, double targetHeight) {
            double[] ratios = new double[items.size()];
            for (int i = 0; i < ratios.length; i++) {
                ratios[i] = GalleryView.this.ratios.ratioOf(items.get(i).getThumbnailPath());
            }
            JustifiedLayout.Result result = JustifiedLayout.compute(ratios, width, GAP, targetHeight);
            for (int i = 0; i < ratios.length; i++) {
                JustifiedLayout.Cell c = result.cells()[i];
                tx[i] = c.x();
                ty[i] = c.y();
                tw[i] = c.width();
                th[i] = c.height();
            }
            // La grille réserve sa hauteur même sans vignettes montées.
            grid.setMinSize(width, result.height());
            grid.setPrefSize(width, result.height());
            grid.setMaxSize(width, result.height());
            // Mounted tiles are resized at once; released sections only keep the numbers.
            if (materialized) applyGeometry();
        }

        private void applyGeometry() {
            // tiles and the geometry arrays share indexes, since materialize creates one tile per
            // item in order.
            for (int i = 0; i < tiles.size(); i++) {
                StackPane t = tiles.get(i);
                t.setMinSize(tw[i], th[i]);
                t.setPrefSize(tw[i], th[i]);
                t.setMaxSize(tw[i], th[i]);
                t.relocate(tx[i], ty[i]);
            }
        }

        void materialize() {
            if (materialized) return;
            materialized = true;
            // Each tile is built with its global index, so a click opens the right lightbox
            // position.
            tiles.clear();
            for (int i = 0; i < items.size(); i++) {
                tiles.add(tile(items.get(i), offset + i));
            }
            applyGeometry(); // avant l'ajout à la grille
            grid.getChildren().setAll(tiles);
        }

        void release() {
            if (!materialized) return;
            materialized = false;
            // Removing the nodes keeps the grid's fixed size, so the scroll height does not
            // change.
            grid.getChildren().clear();
            tiles.clear();
        }

        /**
         * Builds one tile: a cropped thumbnail, a rounded clip, an optional missing-thumbnail
         * label, a video or Live badge, a hover name, click handling and a tooltip.
         */
        private StackPane tile(ViewerItem item, int globalIndex) {
            StackPane tile = new StackPane();
            tile.getStyleClass().add("gallery-tile");
            tile.setCursor(Cursor.HAND);

            ImageView view = new ImageView();
            view.setPreserveRatio(false); // remplissage + recadrage centré
            view.setSmooth(true);
            if (item.getThumbnailPath() != null) {
                // Requested at no more than 320x320, keeping its ratio, and decoded in the
                // background.
                Image image = new Image(item.getThumbnailPath().toUri().toString(), 320, 320, true, true, true);
                view.setImage(image);
                // Recadrage dès que l'image est chargée et à chaque changement
                // de taille de la tuile.
                Runnable crop = () -> cropToTile(view, image, tile);
                // If loading has already finished, the crop runs at once; otherwise it waits for
                // full progress.
                if (image.getProgress() >= 1) crop.run();
                else image.progressProperty().addListener((o, a, b) -> {
                    if (b.doubleValue() >= 1) crop.run();
                });
                // Resizing after a zoom or width change recomputes the viewport for the new tile
                // ratio.
                tile.widthProperty().addListener((o, a, b) -> crop.run());
                tile.heightProperty().addListener((o, a, b) -> crop.run());
            }
            // Clip arrondi qui suit la taille de la tuile.
            Rectangle clip = new Rectangle();
            clip.setArcWidth(14);
            clip.setArcHeight(14);
            clip.widthProperty().bind(tile.widthProperty());
            clip.heightProperty().bind(tile.heightProperty());
            tile.setClip(clip);
            tile.getChildren().add(view);

            if (item.getThumbnailPath() == null) {
                Label missing = new Label(item.isVideo() ? "vidéo" : "sans vignette");
                missing.getStyleClass().add("gallery-tile-missing");
                tile.getChildren().add(missing);
            }

            // Only still photos can have a partner, so a non-null value marks a Live Photo.
            ViewerItem liveVideo = livePartners.get(item);
            if (item.isVideo() || liveVideo != null) {
                Label badge = new Label(liveVideo != null ? "◉ LIVE" : "▶");
                badge.getStyleClass().add("gallery-video-badge");
                StackPane.setAlignment(badge, Pos.TOP_RIGHT);
                StackPane.setMargin(badge, new Insets(6, 6, 0, 0));
                if (liveVideo != null) {
                    badge.setCursor(Cursor.HAND);
                    badge.setTooltip(new Tooltip("Live Photo : cliquez pour lire la vidéo ("
                            + liveVideo.getOriginalPath().getFileName() + ")"));
                    badge.setOnMouseClicked(e -> {
                        openExternally(liveVideo);
                        e.consume(); // pas de clic de tuile en plus
                    });
                }
                tile.getChildren().add(badge);
            }

            Label name = new Label(item.getOriginalPath().getFileName().toString());
            name.getStyleClass().add("gallery-tile-name");
            name.setMaxWidth(Double.MAX_VALUE);
            StackPane.setAlignment(name, Pos.BOTTOM_LEFT);
            // The file name shows only while the pointer is over the tile.
            name.setVisible(false);
            tile.getChildren().add(name);
            tile.setOnMouseEntered(e -> name.setVisible(true));
            tile.setOnMouseExited(e -> name.setVisible(false));

            tile.setOnMouseClicked(e -> {
                // Videos open in the external application on a single click; photos open the
                // lightbox, and a double-click opens them externally.
                if (e.getButton() != MouseButton.PRIMARY) return;
                if (e.getClickCount() == 2 || item.isVideo()) openExternally(item);
                else showLightbox(globalIndex);
            });

            Tooltip.install(tile, new Tooltip(item.getOriginalPath().getFileName()
                    + "\n" + DATE_FMT.format(item.getTimestamp())
                    + "\nClic : agrandir · double-clic : ouvrir"));

            // The view fills the whole tile; the aspect ratio is handled by the viewport crop, not
            // by preserveRatio.
            view.fitWidthProperty().bind(tile.widthProperty());
            view.fitHeightProperty().bind(tile.heightProperty());
            return tile;
        }

        /** Viewport = la portion de l'image correspondant au ratio de la tuile (remplissage). */
        private void cropToTile(ImageView view, Image image, StackPane tile) {
            double iw = image.getWidth(), ih = image.getHeight();
            double cw0 = tile.getWidth(), ch0 = tile.getHeight();
            // Nothing is done until both the image and the tile have a size, and failed images
            // keep their current viewport.
            if (iw <= 0 || ih <= 0 || cw0 <= 0 || ch0 <= 0 || image.isError()) return;
            double imageRatio = iw / ih;
            double tileRatio = cw0 / ch0;
            // Moins de 3 % d'écart : pas de recadrage.
            if (Math.abs(imageRatio - tileRatio) / tileRatio < 0.03) {
                view.setViewport(null);
                return;
            }
            double cw = iw, ch = ih;
            // Example: a 320x240 image (1.33) in a 100x100 tile (1.0) keeps a 240x240 region
            // starting at x 40, y 0; a taller image instead keeps its full width and trims top and
            // bottom equally.
            if (imageRatio > tileRatio) {
                cw = ih * tileRatio; // image plus large que la tuile : on rogne les côtés
            } else {
                ch = iw / tileRatio;
            }
            view.setViewport(new Rectangle2D((iw - cw) / 2, (ih - ch) / 2, cw, ch));
        }
    }
}
