package com.galvitra.app.data;

import java.util.List;

/**
 * The panels shown on the home screen, in display order. Cached to a file with Protostuff, so
 * both classes keep a no-argument constructor.
 */
public class HomePanel {

    public static class HomePanelEntity {
        private int id;
        private String name;
        private String img;
        private int panelTypeId;

        public HomePanelEntity() {
        }

        public HomePanelEntity(int panelId, String name, String img, int panelTypeId) {
            this.id = panelId;
            this.name = name;
            this.img = img;
            this.panelTypeId = panelTypeId;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }
    }

    private List<HomePanelEntity> panelList;

    public HomePanel() {
    }

    public HomePanel(List<HomePanelEntity> panelList) {
        this.panelList = panelList;
    }

    public List<HomePanelEntity> getPanelList() {
        return panelList;
    }
}
