package mellevex.taskd;

/** Info lines read from a queue and the line count reached */
public class InfoResultObject {
    private String m_content;
    /**
     * The line count comes from the creator. Nothing here checks it against the content.
     */
    private int m_lineCou;

    public InfoResultObject(String content, int lineCou) {
        m_content = content;
        m_lineCou = lineCou;
    }

    public String getContent() {
        return m_content;
    }

    public void setContent(String content) {
        m_content = content;
    }

    public int getLineCou() {
        return m_lineCou;
    }

    public void setLineCou(int lineCou) {
        m_lineCou = lineCou;
    }
}
