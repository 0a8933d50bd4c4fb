-- Sample content database of the bundled content (data/<version>/en/eyec.bin).
-- The build (android-build.sh bundle_content) turns this file into eyec.bin with the sqlite3 CLI.
-- A small fair, "Sample Fair" (16-17 December 2054, far ahead so that its talk reminders and timed notifications
-- are still to come): a fairground overview map with two halls,
-- Hall A on two levels (lift and stairs between them) and Hall B on one level; eight exhibitors
-- with stands, themes, talks on two days, products, vehicles, brands, persons, jobs, press infos,
-- licences, downloads, talk ratings and the search word list.
-- Conventions the code relies on: IDs are TEXT and PERSISTENTE_ID = ID; PARENT_ID is '-1' when
-- there is no parent (never NULL); FLAGS, SEGMENTE, W and H are real integers; dates are TEXT
-- 'yyyy-MM-dd HH:mm'; '|' separates list values (HALLE/STAND pairs, BILDER, XCOORDS ...).
-- FAVOURITE_DB / APPOINTMENT_DB / DOWNLOADS_DB tables are created by the app itself, not here.

PRAGMA page_size = 1024;
PRAGMA user_version = 1;
BEGIN TRANSACTION;

-- ---------------------------------------------------------------- companies
CREATE TABLE FIRMEN (ID TEXT PRIMARY KEY, PERSISTENTE_ID TEXT, NAME TEXT, PARENT_ID TEXT NOT NULL DEFAULT '-1',
  HAUPTAUSSTELLER_ID TEXT DEFAULT '-1', S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0, SEGMENTE INTEGER NOT NULL DEFAULT 0,
  LISTENICON TEXT, LOGO TEXT, LOGO_VERSION TEXT, KEYVISUAL TEXT, KEYVISUAL_VERSION TEXT, BILDER TEXT, BILDER_TEXTE TEXT,
  HALLE TEXT, STAND TEXT, SUCHWORTLISTE TEXT, ADWORDLISTE TEXT, LAND TEXT, STADT TEXT, PLZ TEXT, ADRESSE TEXT,
  TELEFON TEXT, MOBILTELEFON TEXT, FAX TEXT, EMAIL TEXT, WEB TEXT, INFO TEXT, PROFIL TEXT, PROFILURL TEXT, SPLASH_ID TEXT);
CREATE TABLE FIRMEN_STAENDE_REL (FIRMA_ID TEXT, STAND_ID TEXT, TYP TEXT, S_ORDER TEXT);
CREATE TABLE FIRMEN_THEMEN_REL (FIRMA_ID TEXT, THEMA_ID TEXT, FLAGS INTEGER NOT NULL DEFAULT 0, S_ORDER TEXT);
CREATE TABLE FIRMEN_VORTRAEGE_REL (FIRMA_ID TEXT, VORTRAG_ID TEXT);
CREATE TABLE FIRMEN_PERSONEN_REL (FIRMA_ID TEXT, PERSON_ID TEXT, ROLLE TEXT, S_ORDER TEXT);
CREATE TABLE FIRMEN_RESSOURCEN_REL (FIRMA_ID TEXT, RESSOURCE_ID TEXT, S_ORDER TEXT);
CREATE TABLE FIRMEN_FAV_MAPPING (ID_ALT TEXT, ID_NEU TEXT);

-- ---------------------------------------------------------------- stands and maps
CREATE TABLE STAENDE (ID TEXT PRIMARY KEY, HALLE TEXT, NAME TEXT, INFO TEXT, S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);
CREATE TABLE STAENDE_KARTENELEMENTE_REL (STAND_ID TEXT, KARTENELEMENT_ID TEXT);
CREATE TABLE KARTEN (ID TEXT PRIMARY KEY, NAME TEXT, PARENT_ID TEXT NOT NULL DEFAULT '-1', PARENT_ELEMENT_ID TEXT,
  W INTEGER NOT NULL, H INTEGER NOT NULL, LAGEPLANVERWEIS TEXT, NORTH REAL, EAST REAL, SOUTH REAL, WEST REAL,
  ROTATION REAL NOT NULL DEFAULT 0, FLOOR REAL NOT NULL DEFAULT 0, FLAGS INTEGER NOT NULL DEFAULT 0,
  SPLASH_ID TEXT, BANNER_ID TEXT, BANNER_URL TEXT, S_ORDER TEXT);
CREATE TABLE KARTENELEMENTE (ID TEXT PRIMARY KEY, KARTEN_ID TEXT, TYPE INTEGER NOT NULL DEFAULT 0,
  X INTEGER NOT NULL, Y INTEGER NOT NULL, W INTEGER NOT NULL, H INTEGER NOT NULL, XCOORDS TEXT, YCOORDS TEXT,
  BGCOLOR TEXT, FGCOLOR TEXT);
CREATE TABLE KNOTEN (ID TEXT PRIMARY KEY, X REAL NOT NULL, Y REAL NOT NULL, ORIGIN_X REAL, ORIGIN_Y REAL,
  ORIGIN_MAP_ID TEXT, KARTENELEMENT_ID TEXT, TYPE INTEGER NOT NULL DEFAULT 0, NAME TEXT);
CREATE TABLE KANTEN (ID TEXT PRIMARY KEY, KNOTEN_1_ID TEXT, KNOTEN_2_ID TEXT, LENGTH REAL NOT NULL);
CREATE TABLE POITYPEN (ID TEXT PRIMARY KEY, TYPE INTEGER NOT NULL, NAME TEXT, SUCHWORTLISTE TEXT, LOGO TEXT,
  S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);
CREATE TABLE BEACON_LOCATION (ID TEXT PRIMARY KEY, KARTEN_ID TEXT, LATITUDE REAL, LONGITUDE REAL, POWER INTEGER,
  MAJOR TEXT, MINOR TEXT, UUID TEXT);

-- ---------------------------------------------------------------- themes
CREATE TABLE THEMEN (ID TEXT PRIMARY KEY, PERSISTENTE_ID TEXT, TITEL TEXT, LOGO TEXT, S_ORDER TEXT,
  PARENT_ID TEXT NOT NULL DEFAULT '-1', ROOT_ID TEXT, HAT_FIRMEN INTEGER NOT NULL DEFAULT 0,
  HAT_VORTRAEGE INTEGER NOT NULL DEFAULT 0, HAT_PRODUKTE INTEGER NOT NULL DEFAULT 0,
  HAT_FAHRZEUGE INTEGER NOT NULL DEFAULT 0, HAT_JOBS INTEGER NOT NULL DEFAULT 0, HAT_PRESSEINFOS INTEGER NOT NULL DEFAULT 0,
  FILTER_ID TEXT, FARBE TEXT, SPLASH_ID TEXT, BANNER_ID TEXT, BANNER_URL TEXT, TOUR_ID TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);

-- ---------------------------------------------------------------- talks
CREATE TABLE VORTRAEGE (ID TEXT PRIMARY KEY, TITEL TEXT, UNTERTITEL TEXT, S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0,
  BEGINN TEXT, ENDE TEXT, KATEGORIE TEXT, FARBE TEXT, ORT TEXT, LOGO TEXT, HALLE TEXT, STAND TEXT, SUCHWORTLISTE TEXT,
  SPONSOR TEXT, MAX_TEILNEHMER INTEGER NOT NULL DEFAULT 0, TYP TEXT, INFO TEXT, INFO_LANG TEXT, SPLASH_ID TEXT,
  PARENT_ID TEXT NOT NULL DEFAULT '-1', ADRESSE TEXT, PLZ TEXT, STADT TEXT, LAND TEXT);
CREATE TABLE VORTRAGS_TYPEN (ID TEXT PRIMARY KEY, ANZEIGETEXT_SG TEXT, ANZEIGETEXT_PL TEXT, S_ORDER TEXT);
CREATE TABLE VORTRAEGE_STAENDE_REL (VORTRAG_ID TEXT, STAND_ID TEXT);
CREATE TABLE VORTRAEGE_THEMEN_REL (VORTRAG_ID TEXT, THEMA_ID TEXT);
CREATE TABLE VORTRAEGE_PERSONEN_REL (VORTRAG_ID TEXT, PERSON_ID TEXT, ROLLE TEXT, S_ORDER TEXT);
CREATE TABLE VORTRAEGE_RESSOURCEN_REL (VORTRAG_ID TEXT, RESSOURCE_ID TEXT, S_ORDER TEXT);
-- talk ratings: BEWERTUNGEN (FLAGS 1 = multiple choice; without answers a rating is 1-5 stars),
-- linked to talks by VORTRAEGE_BEWERTUNGEN_REL
CREATE TABLE BEWERTUNGEN (ID TEXT PRIMARY KEY, TITEL TEXT, BESCHREIBUNG TEXT, FLAGS INTEGER NOT NULL DEFAULT 0, S_ORDER TEXT);
CREATE TABLE VORTRAEGE_BEWERTUNGEN_REL (VORTRAG_ID TEXT, BEWERTUNG_ID TEXT, S_ORDER TEXT);
CREATE TABLE ANTWORTEN (ID TEXT PRIMARY KEY, BESCHREIBUNG TEXT);
CREATE TABLE BEWERTUNGEN_ANTWORTEN_REL (BEWERTUNG_ID TEXT, ANTWORT_ID TEXT, S_ORDER TEXT);

-- ---------------------------------------------------------------- persons
CREATE TABLE PERSONEN (ID TEXT PRIMARY KEY, ANZEIGENAME TEXT, VORNAME TEXT, NACHNAME TEXT, TITEL TEXT, POSITION TEXT,
  FIRMA TEXT, BILD TEXT, FLAGS INTEGER NOT NULL DEFAULT 0, S_ORDER TEXT, ADRESSE TEXT, PLZ TEXT, STADT TEXT, LAND TEXT,
  WEB TEXT, EMAIL TEXT, TELEFON TEXT, MOBILTELEFON TEXT, FAX TEXT, INFO TEXT);
CREATE TABLE ROLLEN (ID TEXT PRIMARY KEY, ANZEIGETEXT_SG TEXT, ANZEIGETEXT_PL TEXT, S_ORDER TEXT);
CREATE TABLE SOCIAL (E_TYP TEXT, E_ID TEXT, S_TYP TEXT, S_URL TEXT);

-- ---------------------------------------------------------------- products, vehicles, brands
CREATE TABLE PRODUKTE (ID TEXT PRIMARY KEY, PERSISTENTE_ID TEXT, TITEL TEXT, UNTERTITEL TEXT, HALLE TEXT, STAND TEXT,
  LOGO TEXT, WEB TEXT, BILDER TEXT, BILDER_TEXTE TEXT, BILDER_VERSIONEN TEXT, INFO TEXT, SPLASH_ID TEXT, SCAN_ID TEXT,
  FIRMA_ID TEXT, S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);
CREATE TABLE PRODUKTE_STAENDE_REL (PRODUKT_ID TEXT, STAND_ID TEXT);
CREATE TABLE PRODUKTE_THEMEN_REL (PRODUKT_ID TEXT, THEMA_ID TEXT);
CREATE TABLE PRODUKTE_RESSOURCEN_REL (PRODUKT_ID TEXT, RESSOURCE_ID TEXT, S_ORDER TEXT);
CREATE TABLE FAHRZEUGE (ID TEXT PRIMARY KEY, PERSISTENTE_ID TEXT, TITEL TEXT, UNTERTITEL TEXT, HALLE TEXT, STAND TEXT,
  LOGO TEXT, WEB TEXT, BILDER TEXT, BILDER_TEXTE TEXT, BILDER_VERSIONEN TEXT, INFO TEXT, SPLASH_ID TEXT, SCAN_ID TEXT,
  FIRMA_ID TEXT, S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);
CREATE TABLE FAHRZEUGE_STAENDE_REL (FAHRZEUG_ID TEXT, STAND_ID TEXT);
CREATE TABLE FAHRZEUGE_THEMEN_REL (FAHRZEUG_ID TEXT, THEMA_ID TEXT);
CREATE TABLE FAHRZEUGE_RESSOURCEN_REL (FAHRZEUG_ID TEXT, RESSOURCE_ID TEXT, S_ORDER TEXT);
CREATE TABLE MARKEN (ID TEXT PRIMARY KEY, NAME TEXT, LOGO TEXT, S_ORDER TEXT, FIRMA_ID TEXT, FIRMA TEXT,
  FLAGS INTEGER NOT NULL DEFAULT 0, ADRESSE TEXT, STADT TEXT, PLZ TEXT, LAND TEXT, TELEFON TEXT, MOBILTELEFON TEXT,
  FAX TEXT, EMAIL TEXT, WEB TEXT, INFO TEXT, SPLASH_ID INTEGER);

-- ---------------------------------------------------------------- jobs, press, licences, downloads
CREATE TABLE JOBS (ID TEXT PRIMARY KEY, FIRMA_ID TEXT, TITEL TEXT, LOGO TEXT, S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0,
  INFO TEXT, ORT TEXT, GEHALT TEXT, URL TEXT, SDATUM TEXT, VDATUM TEXT);
CREATE TABLE JOBS_THEMEN_REL (JOB_ID TEXT, THEMA_ID TEXT);
CREATE TABLE JOBS_PERSONEN_REL (JOB_ID TEXT, PERSON_ID TEXT, ROLLE TEXT, S_ORDER TEXT);
CREATE TABLE PRESSEINFOS (ID TEXT PRIMARY KEY, TITEL TEXT, UNTERTITEL TEXT, DATUMZEIT TEXT, FIRMA_ID TEXT, PERSON_ID TEXT,
  ROLLE TEXT, LOGO TEXT, LOGO_VERSION TEXT, BILDER TEXT, BILDER_TEXTE TEXT, BILDER_VERSIONEN TEXT, INFO TEXT,
  FLAGS INTEGER NOT NULL DEFAULT 0, S_ORDER TEXT);
CREATE TABLE LIZENZEN (ID TEXT PRIMARY KEY, NAME TEXT, INFO TEXT, LOGO TEXT, S_ORDER TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);
CREATE TABLE LIZENZEN_FIRMEN_THEMEN_REL (LIZENZ_ID TEXT, FIRMA_ID TEXT, THEMA_ID TEXT);
CREATE TABLE EXTERNE_RESSOURCEN (ID TEXT PRIMARY KEY, NAME TEXT, DATEINAME TEXT, GROESSE INTEGER NOT NULL DEFAULT 0,
  THUMBNAIL TEXT, URL TEXT);

-- ---------------------------------------------------------------- full-text search
CREATE TABLE HTMLPAGES (ID TEXT PRIMARY KEY, TITEL TEXT, URL TEXT);
CREATE TABLE WORDLIST (ID TEXT PRIMARY KEY, WORD TEXT, NUM_DISTINCT INTEGER NOT NULL DEFAULT 0, CODE TEXT);
CREATE TABLE HTMLPAGES_WORDLIST_REL (HTMLPAGE_ID TEXT, WORDLIST_ID TEXT);

-- ================================================================ maps
-- Map '0' is the fairground overview (the root map: PARENT_ID '-1'; the MAP tab opens hall?id=0).
-- Hall maps are 1024 x 768 px and lie on their hall outline element of the overview.
-- Tiles: pics/<v>/MapTiles/<LAGEPLANVERWEIS>-1000-<x>-<y>.png, 1024 px each.
INSERT INTO KARTEN (ID, NAME, PARENT_ID, PARENT_ELEMENT_ID, W, H, LAGEPLANVERWEIS, NORTH, EAST, SOUTH, WEST, ROTATION, FLOOR, S_ORDER) VALUES
  ('0', 'Fairground', '-1', NULL, 2048, 1024, 'fairground', 48.14, 11.5555138, 48.1381582, 11.55, 0, 0, '01'),
  ('1', 'Hall A - Ground floor', '0', 'E_HALL_A', 1024, 768, 'hallA0', 48.1395971, 11.5524123, 48.1385611, 11.5503446, 0, 0, '02'),
  ('2', 'Hall A - Upper floor', '0', 'E_HALL_A', 1024, 768, 'hallA1', 48.1395971, 11.5524123, 48.1385611, 11.5503446, 0, 1, '03'),
  ('3', 'Hall B', '0', 'E_HALL_B', 1024, 768, 'hallB0', 48.1395971, 11.5551692, 48.1385611, 11.5531015, 0, 0, '04');

-- TYPE: 0 stand, 10 hall outline, 16 toilets, 30 restaurant, 31 first aid, 93 lift, 97 stairs, 96 entrance
INSERT INTO KARTENELEMENTE (ID, KARTEN_ID, TYPE, X, Y, W, H, XCOORDS, YCOORDS, BGCOLOR, FGCOLOR) VALUES
  ('E_HALL_A', '0', 10, 128, 224, 768, 576, NULL, NULL, 'F4F4F4', '333333'),
  ('E_HALL_B', '0', 10, 1152, 224, 768, 576, NULL, NULL, 'F4F4F4', '333333'),
  ('E_GATE', '0', 96, 992, 928, 64, 64, NULL, NULL, 'C8F0C8', '333333'),
  ('E_A101', '1', 0, 96, 96, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_A102', '1', 0, 416, 96, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_A103', '1', 0, 96, 480, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_WC_A0', '1', 16, 736, 96, 160, 128, NULL, NULL, 'BFE3FF', '333333'),
  ('E_LIFT_A0', '1', 93, 736, 480, 96, 96, NULL, NULL, 'D8D8D8', '333333'),
  ('E_STAIRS_A0', '1', 97, 864, 480, 96, 96, NULL, NULL, 'D8D8D8', '333333'),
  ('E_ENTR_A', '1', 96, 992, 336, 32, 96, NULL, NULL, 'C8F0C8', '333333'),
  ('E_A201', '2', 0, 96, 96, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_A202', '2', 0, 416, 96, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_FORUM', '2', 0, 416, 480, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_REST_A1', '2', 30, 96, 480, 256, 192, NULL, NULL, 'FFE2B8', '333333'),
  ('E_LIFT_A1', '2', 93, 736, 480, 96, 96, NULL, NULL, 'D8D8D8', '333333'),
  ('E_STAIRS_A1', '2', 97, 864, 480, 96, 96, NULL, NULL, 'D8D8D8', '333333'),
  ('E_B101', '3', 0, 96, 96, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_B102', '3', 0, 416, 96, 256, 192, NULL, NULL, 'DCE6F0', '333333'),
  ('E_B103', '3', 0, 96, 480, 256, 192, '96|352|352|224|224|96|96', '480|480|672|672|576|576|480', 'DCE6F0', '333333'),
  ('E_WC_B', '3', 16, 736, 96, 160, 128, NULL, NULL, 'BFE3FF', '333333'),
  ('E_AID_B', '3', 31, 736, 480, 160, 128, NULL, NULL, 'FFC8C8', '333333'),
  ('E_ENTR_B', '3', 96, 0, 336, 32, 96, NULL, NULL, 'C8F0C8', '333333');

-- ================================================================ stands
INSERT INTO STAENDE (ID, HALLE, NAME, INFO, S_ORDER, FLAGS) VALUES
  ('SA101', 'A', '101', 'Ground floor, next to the lift', '01', 0),
  ('SA102', 'A', '102', 'Ground floor', '02', 0),
  ('SA103', 'A', '103', 'Ground floor', '03', 0),
  ('SA201', 'A', '201', 'Upper floor', '04', 0),
  ('SA202', 'A', '202', 'Upper floor', '05', 0),
  ('SFORUM', 'A', 'Forum', 'Talk forum, upper floor', '06', 0),
  ('SB101', 'B', '101', '', '07', 0),
  ('SB102', 'B', '102', '', '08', 0),
  ('SB103', 'B', '103', 'Joint stand', '09', 0),
  ('SOUT1', 'Outdoor', 'O1', 'Outdoor area, no location on the maps', '10', 1);

INSERT INTO STAENDE_KARTENELEMENTE_REL (STAND_ID, KARTENELEMENT_ID) VALUES
  ('SA101', 'E_A101'),
  ('SA102', 'E_A102'),
  ('SA103', 'E_A103'),
  ('SA201', 'E_A201'),
  ('SA202', 'E_A202'),
  ('SFORUM', 'E_FORUM'),
  ('SB101', 'E_B101'),
  ('SB102', 'E_B102'),
  ('SB103', 'E_B103');

-- ================================================================ routing graph
-- KNOTEN: ORIGIN_X/Y = pixels on the node's own map (ORIGIN_MAP_ID), X/Y = the same point on the
-- overview map '0'. Nodes with a KARTENELEMENT_ID and TYPE 0 are the access points of that element.
-- TYPE 93 = lift, 97 = stairs (level changes), 96 = entrance (round-trip start), 98 = walkway.
INSERT INTO KNOTEN (ID, X, Y, ORIGIN_X, ORIGIN_Y, ORIGIN_MAP_ID, KARTENELEMENT_ID, TYPE, NAME) VALUES
  ('N_GATE', 1024, 960, 1024, 960, '0', 'E_GATE', 96, 'Main gate'),
  ('N_OUT1', 1024, 512, 1024, 512, '0', NULL, 98, NULL),
  ('N_OUT_A', 896, 512, 896, 512, '0', NULL, 98, NULL),
  ('N_OUT_B', 1152, 512, 1152, 512, '0', NULL, 98, NULL),
  ('N_A0_1', 296.0, 512.0, 224, 384, '1', NULL, 0, NULL),
  ('N_A0_2', 536.0, 512.0, 544, 384, '1', NULL, 0, NULL),
  ('N_A0_3', 728.0, 512.0, 800, 384, '1', NULL, 0, NULL),
  ('N_A0_4', 812.0, 512.0, 912, 384, '1', NULL, 0, NULL),
  ('N_ENTR_A', 884.0, 512.0, 1008, 384, '1', 'E_ENTR_A', 96, 'Entrance Hall A'),
  ('N_LIFT_A0', 716.0, 620.0, 784, 528, '1', 'E_LIFT_A0', 93, 'Lift Hall A'),
  ('N_STAIRS_A0', 812.0, 620.0, 912, 528, '1', 'E_STAIRS_A0', 97, 'Stairs Hall A'),
  ('K_A101', 296.0, 440.0, 224, 288, '1', 'E_A101', 0, NULL),
  ('K_A102', 536.0, 440.0, 544, 288, '1', 'E_A102', 0, NULL),
  ('K_A103', 296.0, 584.0, 224, 480, '1', 'E_A103', 0, NULL),
  ('K_WC_A0', 740.0, 392.0, 816, 224, '1', 'E_WC_A0', 0, NULL),
  ('N_A1_1', 296.0, 512.0, 224, 384, '2', NULL, 0, NULL),
  ('N_A1_2', 536.0, 512.0, 544, 384, '2', NULL, 0, NULL),
  ('N_A1_3', 728.0, 512.0, 800, 384, '2', NULL, 0, NULL),
  ('N_A1_4', 812.0, 512.0, 912, 384, '2', NULL, 0, NULL),
  ('N_LIFT_A1', 716.0, 620.0, 784, 528, '2', 'E_LIFT_A1', 93, 'Lift Hall A upper floor'),
  ('N_STAIRS_A1', 812.0, 620.0, 912, 528, '2', 'E_STAIRS_A1', 97, 'Stairs Hall A upper floor'),
  ('K_A201', 296.0, 440.0, 224, 288, '2', 'E_A201', 0, NULL),
  ('K_A202', 536.0, 440.0, 544, 288, '2', 'E_A202', 0, NULL),
  ('K_FORUM', 536.0, 584.0, 544, 480, '2', 'E_FORUM', 0, NULL),
  ('K_REST_A1', 296.0, 584.0, 224, 480, '2', 'E_REST_A1', 0, NULL),
  ('N_ENTR_B', 1164.0, 512.0, 16, 384, '3', 'E_ENTR_B', 96, 'Entrance Hall B'),
  ('N_B_1', 1320.0, 512.0, 224, 384, '3', NULL, 0, NULL),
  ('N_B_2', 1560.0, 512.0, 544, 384, '3', NULL, 0, NULL),
  ('N_B_3', 1764.0, 512.0, 816, 384, '3', NULL, 0, NULL),
  ('K_B101', 1320.0, 440.0, 224, 288, '3', 'E_B101', 0, NULL),
  ('K_B102', 1560.0, 440.0, 544, 288, '3', 'E_B102', 0, NULL),
  ('K_B103', 1320.0, 584.0, 224, 480, '3', 'E_B103', 0, NULL),
  ('K_WC_B', 1764.0, 392.0, 816, 224, '3', 'E_WC_B', 0, NULL),
  ('K_AID_B', 1764.0, 584.0, 816, 480, '3', 'E_AID_B', 0, NULL);

-- KANTEN: undirected edges, LENGTH in metres
INSERT INTO KANTEN (ID, KNOTEN_1_ID, KNOTEN_2_ID, LENGTH) VALUES
  ('E1', 'N_GATE', 'N_OUT1', 89.6),
  ('E2', 'N_OUT1', 'N_OUT_A', 25.6),
  ('E3', 'N_OUT1', 'N_OUT_B', 25.6),
  ('E4', 'N_OUT_A', 'N_ENTR_A', 2.4),
  ('E5', 'N_OUT_B', 'N_ENTR_B', 2.4),
  ('E6', 'N_ENTR_A', 'N_A0_4', 14.4),
  ('E7', 'N_A0_4', 'N_A0_3', 16.8),
  ('E8', 'N_A0_3', 'N_A0_2', 38.4),
  ('E9', 'N_A0_2', 'N_A0_1', 48.0),
  ('E10', 'K_A101', 'N_A0_1', 14.4),
  ('E11', 'K_A103', 'N_A0_1', 14.4),
  ('E12', 'K_A102', 'N_A0_2', 14.4),
  ('E13', 'K_WC_A0', 'N_A0_3', 24.1),
  ('E14', 'N_A0_3', 'N_LIFT_A0', 21.7),
  ('E15', 'N_A0_4', 'N_STAIRS_A0', 21.6),
  ('E16', 'N_LIFT_A0', 'N_LIFT_A1', 10.0),
  ('E17', 'N_STAIRS_A0', 'N_STAIRS_A1', 12.0),
  ('E18', 'N_LIFT_A1', 'N_A1_3', 21.7),
  ('E19', 'N_STAIRS_A1', 'N_A1_4', 21.6),
  ('E20', 'N_A1_4', 'N_A1_3', 16.8),
  ('E21', 'N_A1_3', 'N_A1_2', 38.4),
  ('E22', 'N_A1_2', 'N_A1_1', 48.0),
  ('E23', 'K_A201', 'N_A1_1', 14.4),
  ('E24', 'K_REST_A1', 'N_A1_1', 14.4),
  ('E25', 'K_A202', 'N_A1_2', 14.4),
  ('E26', 'K_FORUM', 'N_A1_2', 14.4),
  ('E27', 'N_ENTR_B', 'N_B_1', 31.2),
  ('E28', 'N_B_1', 'N_B_2', 48.0),
  ('E29', 'N_B_2', 'N_B_3', 40.8),
  ('E30', 'K_B101', 'N_B_1', 14.4),
  ('E31', 'K_B103', 'N_B_1', 14.4),
  ('E32', 'K_B102', 'N_B_2', 14.4),
  ('E33', 'K_WC_B', 'N_B_3', 24.0),
  ('E34', 'K_AID_B', 'N_B_3', 14.4);

INSERT INTO POITYPEN (ID, TYPE, NAME, SUCHWORTLISTE, LOGO, S_ORDER, FLAGS) VALUES
  ('POI16', 16, 'Toilets', 'toilet wc restroom', 'poi_toilets.png', '01', 0),
  ('POI30', 30, 'Restaurant', 'restaurant food cafe', 'poi_restaurant.png', '02', 0),
  ('POI31', 31, 'First aid', 'first aid medical', 'poi_firstaid.png', '03', 0),
  ('POI93', 93, 'Lift', 'lift elevator', 'poi_lift.png', '04', 0),
  ('POI96', 96, 'Entrance', 'entrance gate', 'poi_entrance.png', '05', 0);

INSERT INTO BEACON_LOCATION (ID, KARTEN_ID, LATITUDE, LONGITUDE, POWER, MAJOR, MINOR, UUID) VALUES
  ('BL1', '1', 48.1390791, 11.5514431, -59, '1', '1', 'f7826da6-4fa2-4e98-8024-bc5b71e0893e'),
  ('BL2', '3', 48.1390791, 11.5542, -59, '1', '2', 'f7826da6-4fa2-4e98-8024-bc5b71e0893e');

-- ================================================================ themes
-- Roots have PARENT_ID and ROOT_ID '-1'. FLAGS: 1 menu, 2 map, 4 hidden, 8 favourite, 16 disabled,
-- 128 searchable. PERSISTENTE_ID 'SEGMENTE' / 'SEGMENT<n>' are the visitor segments shown on the
-- exhibitor detail for the bits of FIRMEN.SEGMENTE.
INSERT INTO THEMEN (ID, PERSISTENTE_ID, TITEL, LOGO, S_ORDER, PARENT_ID, ROOT_ID, HAT_FIRMEN, HAT_VORTRAEGE, HAT_PRODUKTE, HAT_FAHRZEUGE, HAT_JOBS, HAT_PRESSEINFOS, FARBE, FLAGS) VALUES
  ('T1', 'T1', 'Product groups', 'theme_products.png', '01', '-1', '-1', 1, 0, 1, 1, 1, 1, NULL, 129),
  ('T11', 'T11', 'Cranes and lifting', NULL, '01.01', 'T1', 'T1', 1, 0, 1, 1, 1, 1, NULL, 136),
  ('T12', 'T12', 'Logistics and warehousing', NULL, '01.02', 'T1', 'T1', 1, 0, 1, 1, 1, 0, NULL, 136),
  ('T13', 'T13', 'Robotics and automation', NULL, '01.03', 'T1', 'T1', 1, 1, 1, 0, 1, 0, NULL, 136),
  ('T14', 'T14', 'Energy and drives', NULL, '01.04', 'T1', 'T1', 1, 0, 1, 0, 0, 0, NULL, 136),
  ('T2', 'T2', 'Talk topics', 'theme_talks.png', '02', '-1', '-1', 0, 1, 0, 0, 0, 0, '1F77B4', 129),
  ('T21', 'T21', 'Digitalisation', NULL, '02.01', 'T2', 'T2', 0, 1, 0, 0, 0, 0, '1F77B4', 128),
  ('T22', 'T22', 'Sustainability', NULL, '02.02', 'T2', 'T2', 0, 1, 0, 0, 0, 0, '2CA02C', 128),
  ('SEGMENTE', 'SEGMENTE', 'Visitor segments', NULL, '09', '-1', '-1', 1, 0, 0, 0, 0, 0, NULL, 4),
  ('SEGMENT1', 'SEGMENT1', 'Trade visitors', NULL, '09.01', 'SEGMENTE', 'SEGMENTE', 1, 0, 0, 0, 0, 0, NULL, 4),
  ('SEGMENT2', 'SEGMENT2', 'Press', NULL, '09.02', 'SEGMENTE', 'SEGMENTE', 1, 0, 0, 0, 0, 0, NULL, 4),
  ('SEGMENT3', 'SEGMENT3', 'Start-ups', NULL, '09.03', 'SEGMENTE', 'SEGMENTE', 1, 0, 0, 0, 0, 0, NULL, 4);

-- Matchmaking interests (config.plist matchMakingThemes / matchMakingFilterThemes): hidden roots
-- (FLAGS 4) whose children are the answers of the registration wizard.
INSERT INTO THEMEN (ID, PERSISTENTE_ID, TITEL, LOGO, S_ORDER, PARENT_ID, ROOT_ID, FLAGS) VALUES
  ('MM1', 'MM1', 'Products and services', NULL, '10', '-1', '-1', 4),
  ('MM11', 'MM11', 'Cranes', NULL, '10.01', 'MM1', 'MM1', 4),
  ('MM12', 'MM12', 'Software', NULL, '10.02', 'MM1', 'MM1', 4),
  ('MM13', 'MM13', 'Logistics', NULL, '10.03', 'MM1', 'MM1', 4),
  ('MM2', 'MM2', 'Industry', NULL, '11', '-1', '-1', 4),
  ('MM21', 'MM21', 'Construction', NULL, '11.01', 'MM2', 'MM2', 4),
  ('MM22', 'MM22', 'Retail', NULL, '11.02', 'MM2', 'MM2', 4),
  ('MM23', 'MM23', 'Manufacturing', NULL, '11.03', 'MM2', 'MM2', 4);

-- ================================================================ companies
-- FLAGS: 2 featured, 8 joint stand, 16 show parent, 256 not selectable. HALLE and STAND are '|'
-- lists paired by position. S_ORDER ' A01...' puts a premium exhibitor first. F7 is a
-- sub-exhibitor (co-exhibitor) of F1 on F1's stand. F5 opens an interstitial (SPLASH_ID 'splash1',
-- image pics/<v>/ads/splash1.png).
INSERT INTO FIRMEN (ID, PERSISTENTE_ID, NAME, PARENT_ID, HAUPTAUSSTELLER_ID, S_ORDER, FLAGS, SEGMENTE, LISTENICON, LOGO, LOGO_VERSION, KEYVISUAL, KEYVISUAL_VERSION, BILDER, BILDER_TEXTE, HALLE, STAND, SUCHWORTLISTE, ADWORDLISTE, LAND, STADT, PLZ, ADRESSE, TELEFON, MOBILTELEFON, FAX, EMAIL, WEB, INFO, PROFIL, PROFILURL, SPLASH_ID) VALUES
  ('F1', 'F1', 'Acme Cranes GmbH', '-1', '-1', ' A01ACME CRANES', 2, 3, 'acme_icon.png', 'acme.png', '1', 'acme_key.png', '1', 'acme_1.png|acme_2.png', 'Tower crane TC-500|Assembly at the stand', 'A', '101', 'crane cranes lifting tower', 'crane', 'Germany', 'Munich', '80331', 'Hafenstrasse 1', '+49 89 1234560', '+49 170 1234560', '+49 89 1234569', 'info@acme-cranes.example', 'http://127.0.0.1:8765/web/acme.html', '<p>Acme Cranes builds <b>tower cranes</b> and mobile cranes for construction sites.</p>', 'Manufacturer of tower and mobile cranes.', 'http://127.0.0.1:8765/web/acme-profile.html', ''),
  ('F2', 'F2', 'Borealis Logistics AG', '-1', '-1', 'BOREALIS LOGISTICS', 0, 1, '', 'borealis.png', '1', '', '', '', '', 'A', '102', 'logistics warehouse forklift', 'forklift', 'Switzerland', 'Zurich', '8001', 'Lagerweg 12', '+41 44 5550100', '', '', 'contact@borealis.example', 'http://127.0.0.1:8765/web/borealis.html', '<p>Warehouse logistics and electric forklifts.</p>', 'Intralogistics provider.', '', ''),
  ('F3', 'F3', 'Contoso Robotics Ltd', '-1', '-1', 'CONTOSO ROBOTICS', 0, 5, '', 'contoso.png', '1', '', '', '', '', 'A', '201', 'robot robotics automation palletising', '', 'United Kingdom', 'Leeds', 'LS1 4AP', '7 Mill Lane', '+44 113 4960000', '', '', 'hello@contoso-robotics.example', 'http://127.0.0.1:8765/web/contoso.html', '<p>Palletising robots and automation cells.</p>', 'Robotics for logistics.', '', ''),
  ('F4', 'F4', 'Delta Hydraulics SA', '-1', '-1', 'DELTA HYDRAULICS', 8, 1, '', 'delta.png', '1', '', '', '', '', 'B|B', '101|103', 'hydraulics pump cylinder', '', 'France', 'Lyon', '69002', '3 Rue du Port', '+33 4 72000000', '', '', 'sales@delta-hydraulics.example', 'http://127.0.0.1:8765/web/delta.html', '<p>Hydraulic pumps and cylinders for heavy machinery.</p>', 'Hydraulics specialist.', '', ''),
  ('F5', 'F5', 'Evergreen Energy BV', '-1', '-1', 'EVERGREEN ENERGY', 0, 1, '', 'evergreen.png', '1', '', '', '', '', 'B', '102', 'energy battery drives electric', '', 'Netherlands', 'Rotterdam', '3011', 'Havenstraat 5', '+31 10 2000000', '', '', 'info@evergreen.example', 'http://127.0.0.1:8765/web/evergreen.html', '<p>Batteries and electric drives for construction machines.</p>', 'Energy storage and drives.', '', 'splash1'),
  ('F6', 'F6', 'Fulcrum Tools Inc', '-1', '-1', 'FULCRUM TOOLS', 8, 1, '', 'fulcrum.png', '1', '', '', '', '', 'B', '103', 'tools lifting gear', '', 'United States', 'Cleveland', '44113', '100 Main Street', '+1 216 5550100', '', '', 'info@fulcrum.example', 'http://127.0.0.1:8765/web/fulcrum.html', '<p>Lifting gear and tools. Joint stand with Delta Hydraulics.</p>', 'Tools and lifting gear.', '', ''),
  ('F7', 'F7', 'Acme Cranes Service', 'F1', 'F1', 'ACME CRANES SERVICE', 0, 0, '', 'acme.png', '1', '', '', '', '', 'A', '101', 'service maintenance crane', '', 'Germany', 'Munich', '80331', 'Hafenstrasse 1', '+49 89 1234570', '', '', 'service@acme-cranes.example', '', '<p>Maintenance and inspection of cranes.</p>', 'Crane service.', '', ''),
  ('F8', 'F8', 'Granite Software', '-1', '-1', 'GRANITE SOFTWARE', 2, 6, '', 'granite.png', '1', '', '', '', '', 'A|A', '103|202', 'software fleet digital', 'software', 'Austria', 'Vienna', '1010', 'Ring 8', '+43 1 5550100', '', '', 'office@granite.example', 'http://127.0.0.1:8765/web/granite.html', '<p>Fleet management software for cranes and forklifts.</p>', 'Software for machine fleets.', '', '');

INSERT INTO FIRMEN_STAENDE_REL (FIRMA_ID, STAND_ID, TYP, S_ORDER) VALUES
  ('F1', 'SA101', 'HA', '01'), ('F2', 'SA102', 'HA', '01'), ('F3', 'SA201', 'HA', '01'),
  ('F4', 'SB101', 'HA', '01'), ('F4', 'SB103', 'MA', '02'), ('F5', 'SB102', 'HA', '01'),
  ('F6', 'SB103', 'HA', '01'), ('F7', 'SA101', 'MA', '01'), ('F8', 'SA103', 'HA', '01'),
  ('F8', 'SA202', 'MA', '02');
INSERT INTO FIRMEN_THEMEN_REL (FIRMA_ID, THEMA_ID, FLAGS, S_ORDER) VALUES
  ('F1', 'T11', 0, '01'), ('F7', 'T11', 0, '01'), ('F2', 'T12', 0, '01'), ('F3', 'T13', 0, '01'),
  ('F3', 'T12', 0, '02'), ('F4', 'T14', 0, '01'), ('F5', 'T14', 0, '01'), ('F6', 'T11', 0, '01'),
  ('F8', 'T13', 0, '01'), ('F8', 'T12', 0, '02');
INSERT INTO FIRMEN_VORTRAEGE_REL (FIRMA_ID, VORTRAG_ID) VALUES
  ('F8', 'V1'), ('F1', 'V2'), ('F3', 'V4'), ('F5', 'V5');
INSERT INTO FIRMEN_PERSONEN_REL (FIRMA_ID, PERSON_ID, ROLLE, S_ORDER) VALUES
  ('F1', 'P2', 'A', '01'), ('F2', 'P3', 'P', '01'), ('F8', 'P1', 'A', '01'), ('F3', 'P4', 'A', '01');
INSERT INTO FIRMEN_RESSOURCEN_REL (FIRMA_ID, RESSOURCE_ID, S_ORDER) VALUES
  ('F1', 'ER1', '01');
-- ids of the previous content version, mapped for the take-over of old favourites
INSERT INTO FIRMEN_FAV_MAPPING (ID_ALT, ID_NEU) VALUES
  ('OLD-ACME', 'F1'), ('OLD-BOREALIS', 'F2');

-- ================================================================ talks
INSERT INTO VORTRAGS_TYPEN (ID, ANZEIGETEXT_SG, ANZEIGETEXT_PL, S_ORDER) VALUES
  ('K', 'Keynote', 'Keynotes', '01'), ('P', 'Panel', 'Panels', '02'), ('W', 'Workshop', 'Workshops', '03');
-- FLAGS: 32 comment field in the rating, 128 voting, 4096 cancelled, 8192 room changed,
-- 16384 time changed. V3 is a session with the sub-talks V3a and V3b (PARENT_ID).
INSERT INTO VORTRAEGE (ID, TITEL, UNTERTITEL, S_ORDER, FLAGS, BEGINN, ENDE, KATEGORIE, FARBE, ORT, LOGO, HALLE, STAND, SUCHWORTLISTE, SPONSOR, MAX_TEILNEHMER, TYP, INFO, INFO_LANG, SPLASH_ID, PARENT_ID, ADRESSE, PLZ, STADT, LAND) VALUES
  ('V1', 'Opening keynote: The digital construction site', 'How software connects cranes, forklifts and people', '01', 160, '2054-12-16 10:00', '2054-12-16 11:00', 'Keynote', '1F77B4', 'Forum Hall A', 'granite.png', 'A', 'Forum', 'digital software keynote', 'Granite Software', 0, 'K', '<p>The opening keynote of the Sample Fair.</p>', '<p>A longer abstract of the opening keynote, with the agenda of the fair week.</p>', '', '-1', '', '', '', ''),
  ('V2', 'Safe lifting with tower cranes', 'Practical workshop', '02', 0, '2054-12-16 13:00', '2054-12-16 14:30', 'Workshop', '2CA02C', 'Stand A/101', 'acme.png', 'A', '101', 'crane safety lifting', '', 20, 'W', '<p>Hands-on workshop at the Acme stand. Places are limited, please sign up.</p>', '', '', '-1', '', '', '', ''),
  ('V3', 'Panel: Sustainable logistics', 'Session with two short talks', '03', 0, '2054-12-16 15:00', '2054-12-16 16:30', 'Panel', 'FF7F0E', 'Forum Hall A', '', 'A', 'Forum', 'sustainability logistics panel', '', 0, 'P', '<p>Moderated panel on sustainable logistics.</p>', '', '', '-1', '', '', '', ''),
  ('V3a', 'Electric forklifts in daily use', '', '03.01', 0, '2054-12-16 15:00', '2054-12-16 15:40', 'Panel', 'FF7F0E', 'Forum Hall A', '', 'A', 'Forum', 'forklift electric', '', 0, 'P', '<p>Experience report from a large warehouse.</p>', '', '', 'V3', '', '', '', ''),
  ('V3b', 'Batteries for construction machines', '', '03.02', 0, '2054-12-16 15:45', '2054-12-16 16:30', 'Panel', 'FF7F0E', 'Forum Hall A', '', 'A', 'Forum', 'battery energy', '', 0, 'P', '<p>Battery systems for cranes and excavators.</p>', '', '', 'V3', '', '', '', ''),
  ('V4', 'Robots that palletise', 'Live demonstration', '04', 8192, '2054-12-17 10:30', '2054-12-17 11:15', 'Workshop', 'D62728', 'Stand A/201', 'contoso.png', 'A', '201', 'robot automation palletising', '', 0, 'W', '<p>Live demonstration of a palletising robot. The room has changed to stand A/201.</p>', '', '', '-1', '', '', '', ''),
  ('V5', 'Energy storage on site', '', '05', 4096, '2054-12-17 13:00', '2054-12-17 13:45', 'Keynote', '9467BD', 'Forum Hall A', 'evergreen.png', 'A', 'Forum', 'energy battery', '', 0, 'K', '<p>This talk has been cancelled.</p>', '', '', '-1', '', '', '', ''),
  ('V6', 'Evening get-together', 'Drinks and networking', '06', 0, '2054-12-17 18:00', '2054-12-17 21:00', 'Networking', '8C564B', 'City Hall', '', '', '', 'networking evening', '', 0, 'P', '<p>The get-together takes place in the city, outside the fairground.</p>', '', '', '-1', 'Marienplatz 8', '80331', 'Munich', 'Germany');
INSERT INTO VORTRAEGE_STAENDE_REL (VORTRAG_ID, STAND_ID) VALUES
  ('V1', 'SFORUM'), ('V2', 'SA101'), ('V3', 'SFORUM'), ('V3a', 'SFORUM'), ('V3b', 'SFORUM'), ('V4', 'SA201'), ('V5', 'SFORUM');
INSERT INTO VORTRAEGE_THEMEN_REL (VORTRAG_ID, THEMA_ID) VALUES
  ('V1', 'T21'), ('V2', 'T13'), ('V3', 'T22'), ('V3a', 'T22'), ('V3b', 'T22'), ('V4', 'T13'), ('V4', 'T21'), ('V5', 'T22');
INSERT INTO VORTRAEGE_PERSONEN_REL (VORTRAG_ID, PERSON_ID, ROLLE, S_ORDER) VALUES
  ('V1', 'P1', 'R', '01'), ('V2', 'P2', 'R', '01'), ('V3', 'P5', 'M', '01'), ('V3a', 'P3', 'R', '01'),
  ('V3b', 'P4', 'R', '01'), ('V4', 'P4', 'R', '01'), ('V5', 'P1', 'R', '01');
INSERT INTO VORTRAEGE_RESSOURCEN_REL (VORTRAG_ID, RESSOURCE_ID, S_ORDER) VALUES
  ('V1', 'ER2', '01');

-- ================================================================ talk ratings
INSERT INTO BEWERTUNGEN (ID, TITEL, BESCHREIBUNG, FLAGS, S_ORDER) VALUES
  ('1', 'Overall', 'How did you like the talk?', 0, '01'),
  ('2', 'Level', 'How was the level of the talk?', 0, '02'),
  ('3', 'Topics', 'Which topics would you like to hear more about?', 1, '03');
INSERT INTO VORTRAEGE_BEWERTUNGEN_REL (VORTRAG_ID, BEWERTUNG_ID, S_ORDER) VALUES
  ('V1', '1', '01'), ('V1', '2', '02'), ('V1', '3', '03'), ('V2', '1', '01'), ('V4', '1', '01');
INSERT INTO ANTWORTEN (ID, BESCHREIBUNG) VALUES
  ('1', 'Too basic'), ('2', 'Just right'), ('3', 'Too advanced'),
  ('4', 'Cranes'), ('5', 'Robotics'), ('6', 'Software');
INSERT INTO BEWERTUNGEN_ANTWORTEN_REL (BEWERTUNG_ID, ANTWORT_ID, S_ORDER) VALUES
  ('2', '1', '01'), ('2', '2', '02'), ('2', '3', '03'), ('3', '4', '01'), ('3', '5', '02'), ('3', '6', '03');

-- ================================================================ persons
-- ROLLEN ids are single characters (role codes): R speaker, M moderator, A contact person, P press contact.
INSERT INTO ROLLEN (ID, ANZEIGETEXT_SG, ANZEIGETEXT_PL, S_ORDER) VALUES
  ('R', 'Speaker', 'Speakers', '01'), ('M', 'Moderator', 'Moderators', '02'),
  ('A', 'Contact person', 'Contact persons', '03'), ('P', 'Press contact', 'Press contacts', '04');
INSERT INTO PERSONEN (ID, ANZEIGENAME, VORNAME, NACHNAME, TITEL, POSITION, FIRMA, BILD, FLAGS, S_ORDER, ADRESSE, PLZ, STADT, LAND, WEB, EMAIL, TELEFON, MOBILTELEFON, FAX, INFO) VALUES
  ('P1', 'Dr. Ada Lovelace', 'Ada', 'Lovelace', 'Dr.', 'Chief Technology Officer', 'Granite Software', 'p1.png', 1, '01', 'Ring 8', '1010', 'Vienna', 'Austria', 'http://127.0.0.1:8765/web/granite.html', 'ada.lovelace@granite.example', '+43 1 5550101', '', '', '<p>Ada leads the development of fleet software.</p>'),
  ('P2', 'Max Mustermann', 'Max', 'Mustermann', '', 'Head of Sales', 'Acme Cranes GmbH', 'p2.png', 0, '02', 'Hafenstrasse 1', '80331', 'Munich', 'Germany', '', 'max.mustermann@acme-cranes.example', '+49 89 1234561', '+49 170 1234561', '', '<p>Your contact for tower cranes.</p>'),
  ('P3', 'Erika Musterfrau', 'Erika', 'Musterfrau', '', 'Press Officer', 'Borealis Logistics AG', 'p3.png', 0, '03', '', '', 'Zurich', 'Switzerland', '', 'press@borealis.example', '+41 44 5550101', '', '', '<p>Press enquiries for Borealis.</p>'),
  ('P4', 'John Doe', 'John', 'Doe', '', 'Automation Engineer', 'Contoso Robotics Ltd', 'p4.png', 0, '04', '', '', 'Leeds', 'United Kingdom', '', 'john.doe@contoso-robotics.example', '', '', '', '<p>Builds palletising cells.</p>'),
  ('P5', 'Jane Roe', 'Jane', 'Roe', 'Prof.', 'Professor of Logistics', 'Sample University', 'p5.png', 0, '05', '', '', 'Munich', 'Germany', '', 'jane.roe@university.example', '', '', '', '<p>Moderates the logistics panel.</p>');
-- E_TYP 'F' company (E_ID = FIRMEN.PERSISTENTE_ID) or 'P' person; S_TYP L LinkedIn, T Twitter, Y YouTube, X Xing
INSERT INTO SOCIAL (E_TYP, E_ID, S_TYP, S_URL) VALUES
  ('F', 'F1', 'L', 'http://127.0.0.1:8765/social/linkedin/acme'),
  ('F', 'F1', 'Y', 'http://127.0.0.1:8765/social/youtube/acme'),
  ('F', 'F8', 'T', 'http://127.0.0.1:8765/social/twitter/granite'),
  ('P', 'P1', 'L', 'http://127.0.0.1:8765/social/linkedin/ada'),
  ('P', 'P2', 'X', 'http://127.0.0.1:8765/social/xing/max');

-- ================================================================ products, vehicles, brands
-- FLAGS: 1 innovation (locked until the hall is unlocked), 2 unlocked
INSERT INTO PRODUKTE (ID, PERSISTENTE_ID, TITEL, UNTERTITEL, HALLE, STAND, LOGO, WEB, BILDER, BILDER_TEXTE, BILDER_VERSIONEN, INFO, SPLASH_ID, SCAN_ID, FIRMA_ID, S_ORDER, FLAGS) VALUES
  ('PR1', 'PR1', 'Tower crane TC-500', 'Top-slewing crane, 12 t', 'A', '101', 'pr1.png', 'http://127.0.0.1:8765/web/acme-tc500.html', 'pr1.png', 'Tower crane TC-500', '1', '<p>Maximum load 12 t, jib length 60 m.</p>', '', 'TC500', 'F1', '01', 0),
  ('PR2', 'PR2', 'Palletising robot PR-6', 'Six-axis robot', 'A', '201', 'pr2.png', 'http://127.0.0.1:8765/web/contoso-pr6.html', 'pr2.png', 'Robot cell', '1', '<p>Palletises up to 20 cartons a minute.</p>', '', '', 'F3', '02', 0),
  ('PR3', 'PR3', 'Hydraulic pump HP-40', '', 'B', '101', 'pr3.png', '', '', '', '', '<p>Axial piston pump, 40 cm³.</p>', '', '', 'F4', '03', 0),
  ('PR4', 'PR4', 'Fleet tracker (innovation)', 'New at the fair', 'A', '103', 'pr4.png', '', '', '', '', '<p>Innovation of Hall A: shown once the hall is unlocked.</p>', '', '', 'F8', '04', 1);
INSERT INTO PRODUKTE_STAENDE_REL (PRODUKT_ID, STAND_ID) VALUES
  ('PR1', 'SA101'), ('PR2', 'SA201'), ('PR3', 'SB101'), ('PR4', 'SA103');
INSERT INTO PRODUKTE_THEMEN_REL (PRODUKT_ID, THEMA_ID) VALUES
  ('PR1', 'T11'), ('PR2', 'T13'), ('PR3', 'T14'), ('PR4', 'T12');
INSERT INTO PRODUKTE_RESSOURCEN_REL (PRODUKT_ID, RESSOURCE_ID, S_ORDER) VALUES
  ('PR1', 'ER3', '01');
INSERT INTO FAHRZEUGE (ID, PERSISTENTE_ID, TITEL, UNTERTITEL, HALLE, STAND, LOGO, WEB, BILDER, BILDER_TEXTE, BILDER_VERSIONEN, INFO, SPLASH_ID, SCAN_ID, FIRMA_ID, S_ORDER, FLAGS) VALUES
  ('FZ1', 'FZ1', 'Electric forklift EF-25', '2.5 t, lithium-ion', 'A', '102', 'fz1.png', '', 'fz1.png', 'EF-25', '1', '<p>Electric forklift with 8 h battery life.</p>', '', '', 'F2', '01', 0),
  ('FZ2', 'FZ2', 'Mobile crane MC-90', 'All-terrain, 90 t', 'A', '101', 'fz2.png', '', 'fz2.png', 'MC-90', '1', '<p>All-terrain mobile crane.</p>', '', '', 'F1', '02', 0);
INSERT INTO FAHRZEUGE_STAENDE_REL (FAHRZEUG_ID, STAND_ID) VALUES
  ('FZ1', 'SA102'), ('FZ2', 'SA101');
INSERT INTO FAHRZEUGE_THEMEN_REL (FAHRZEUG_ID, THEMA_ID) VALUES
  ('FZ1', 'T12'), ('FZ2', 'T11');
INSERT INTO FAHRZEUGE_RESSOURCEN_REL (FAHRZEUG_ID, RESSOURCE_ID, S_ORDER) VALUES
  ('FZ2', 'ER3', '01');
INSERT INTO MARKEN (ID, NAME, LOGO, S_ORDER, FIRMA_ID, FIRMA, FLAGS, ADRESSE, STADT, PLZ, LAND, TELEFON, MOBILTELEFON, FAX, EMAIL, WEB, INFO, SPLASH_ID) VALUES
  ('M1', 'Acme Lift', 'm1.png', 'ACME LIFT', 'F1', 'Acme Cranes GmbH', 0, 'Hafenstrasse 1', 'Munich', '80331', 'Germany', '+49 89 1234560', '', '', 'info@acme-cranes.example', '', '<p>Lifting brand of Acme Cranes.</p>', 0),
  ('M2', 'Boreal Move', 'm2.png', 'BOREAL MOVE', 'F2', 'Borealis Logistics AG', 0, 'Lagerweg 12', 'Zurich', '8001', 'Switzerland', '', '', '', '', '', '<p>Forklift brand.</p>', 0),
  ('M3', 'HydroMax', 'placeholder.png', 'HYDROMAX', 'F4', 'Delta Hydraulics SA', 0, '', 'Lyon', '69002', 'France', '', '', '', '', '', '<p>Pump brand.</p>', 0);

-- ================================================================ jobs, press, licences, downloads
-- JOBS FLAGS: 1 immediate start, 2 salary negotiable; SDATUM start date, VDATUM published
INSERT INTO JOBS (ID, FIRMA_ID, TITEL, LOGO, S_ORDER, FLAGS, INFO, ORT, GEHALT, URL, SDATUM, VDATUM) VALUES
  ('J1', 'F1', 'Crane technician (m/f/d)', 'acme.png', '01', 1, '<p>Service and assembly of tower cranes.</p>', 'Munich', '48000 EUR', 'http://127.0.0.1:8765/web/jobs/j1.html', '2027-01-01', '2026-12-01'),
  ('J2', 'F8', 'Software developer (m/f/d)', 'granite.png', '02', 2, '<p>Java and Android development of fleet software.</p>', 'Vienna', '', 'http://127.0.0.1:8765/web/jobs/j2.html', '2027-02-01', '2026-12-05'),
  ('J3', 'F2', 'Warehouse planner (m/f/d)', 'placeholder.png', '03', 0, '<p>Plans warehouses for our customers.</p>', 'Zurich', '', '', '2027-03-01', '2026-12-10');
INSERT INTO JOBS_THEMEN_REL (JOB_ID, THEMA_ID) VALUES
  ('J1', 'T11'), ('J2', 'T13'), ('J3', 'T12');
INSERT INTO JOBS_PERSONEN_REL (JOB_ID, PERSON_ID, ROLLE, S_ORDER) VALUES
  ('J1', 'P2', 'A', '01');
INSERT INTO PRESSEINFOS (ID, TITEL, UNTERTITEL, DATUMZEIT, FIRMA_ID, PERSON_ID, ROLLE, LOGO, LOGO_VERSION, BILDER, BILDER_TEXTE, BILDER_VERSIONEN, INFO, FLAGS, S_ORDER) VALUES
  ('PI1', 'Acme presents the TC-500', 'World premiere at the Sample Fair', '2026-12-10 09:00', 'F1', 'P2', 'A', 'acme.png', '1', 'pr1.png', 'Tower crane TC-500', '1', '<p>Acme Cranes shows its new tower crane for the first time.</p>', 0, '01'),
  ('PI2', 'Borealis opens a new warehouse', '', '2026-12-12 14:30', 'F2', 'P3', 'P', 'placeholder.png', '1', '', '', '', '<p>The new warehouse near Zurich opens in January.</p>', 0, '02');
INSERT INTO LIZENZEN (ID, NAME, INFO, LOGO, S_ORDER, FLAGS) VALUES
  ('L1', 'Acme Lift licence', '<p>Licence to build Acme Lift hoists.</p>', 'm1.png', '01', 0),
  ('L2', 'Boreal Move licence', '<p>Licence to sell Boreal Move forklifts.</p>', 'm2.png', '02', 0);
INSERT INTO LIZENZEN_FIRMEN_THEMEN_REL (LIZENZ_ID, FIRMA_ID, THEMA_ID) VALUES
  ('L1', 'F6', 'T11'), ('L2', 'F5', 'T12');
-- downloads: files are served by the stand-in content server; THUMBNAIL is in pics/<v>/thumbnails
INSERT INTO EXTERNE_RESSOURCEN (ID, NAME, DATEINAME, GROESSE, THUMBNAIL, URL) VALUES
  ('ER1', 'Acme product brochure', 'acme_brochure.pdf', 24576, 'pdf.png', 'http://127.0.0.1:8765/files/acme_brochure.pdf'),
  ('ER2', 'Slides of the opening keynote', 'keynote_slides.pdf', 51200, 'pdf.png', 'http://127.0.0.1:8765/files/keynote_slides.pdf'),
  ('ER3', 'Data sheet TC-500 and MC-90', 'acme_datasheet.pdf', 12288, 'pdf.png', 'http://127.0.0.1:8765/files/acme_datasheet.pdf');

-- ================================================================ full-text search
-- HTMLPAGES.URL is a page of the web dir (or an app-scheme URI); WORDLIST.CODE holds one letter per
-- entity type the word occurs in (F company, V talk, P product, H page), NUM_DISTINCT the item count.
INSERT INTO HTMLPAGES (ID, TITEL, URL) VALUES
  ('H1', 'Visitor information', 'index.html'),
  ('H2', 'Quick links', 'quicklinks.html'),
  ('H3', 'Privacy', 'datenschutz.html');
INSERT INTO WORDLIST (ID, WORD, NUM_DISTINCT, CODE) VALUES
  ('W1', 'crane', 5, 'FVP'), ('W2', 'cranes', 2, 'F'), ('W3', 'lifting', 3, 'FV'), ('W4', 'logistics', 3, 'FV'),
  ('W5', 'warehouse', 2, 'F'), ('W6', 'forklift', 3, 'FVP'), ('W7', 'robot', 3, 'FVP'), ('W8', 'robotics', 1, 'F'),
  ('W9', 'automation', 2, 'FV'), ('W10', 'hydraulics', 1, 'F'), ('W11', 'pump', 2, 'FP'), ('W12', 'energy', 3, 'FV'),
  ('W13', 'battery', 3, 'FV'), ('W14', 'software', 2, 'FV'), ('W15', 'digital', 2, 'FV'), ('W16', 'keynote', 1, 'V'),
  ('W17', 'workshop', 2, 'V'), ('W18', 'opening', 2, 'VH'), ('W19', 'hours', 1, 'H'), ('W20', 'tickets', 1, 'H'),
  ('W21', 'privacy', 1, 'H'), ('W22', 'toilets', 1, 'H'), ('W23', 'sustainability', 1, 'V'), ('W24', 'tools', 1, 'F');
INSERT INTO HTMLPAGES_WORDLIST_REL (HTMLPAGE_ID, WORDLIST_ID) VALUES
  ('H1', 'W18'), ('H1', 'W19'), ('H1', 'W20'), ('H1', 'W22'), ('H2', 'W20'), ('H3', 'W21');

COMMIT;
