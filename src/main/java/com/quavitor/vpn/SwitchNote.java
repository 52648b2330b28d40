/*
 * Records one channel switch as an immutable value: its kind, a loss percentage, a duration in
 * minutes and an event time, with field-wise equality. message() renders a one-line Russian
 * reason. Only DEGRADED uses both lossPct and minutes, and STALLED uses minutes alone. The other
 * three kinds ignore the numbers.
 */
package com.quavitor.vpn;

/**
 * Заметка о переключении канала: причина, процент потерь, минуты и время события.
 */
public final class SwitchNote {
    public final SwitchNoteKind kind;
    public final long lossPct;
    public final long minutes;
    /**
     * message() never reads atMs. It takes part only in equals, hashCode and toString.
     */
    public final long atMs;

    public SwitchNote(SwitchNoteKind kind, long lossPct, long minutes, long atMs) {
        this.kind = kind;
        this.lossPct = lossPct;
        this.minutes = minutes;
        this.atMs = atMs;
    }

    /**
     * Однострочное описание причины переключения.
     */
    public final String message() {
        // A null kind throws NullPointerException here before any branch is chosen.
        switch (this.kind) {
            case DEGRADED:
                StringBuilder sb = new StringBuilder();
                sb.append("канал сыпался ~");
                // lossPct 30 and minutes 5 give "канал сыпался ~30% потерь 5 мин".
                sb.append(this.lossPct);
                sb.append("% потерь ");
                sb.append(this.minutes);
                sb.append(" мин");
                return sb.toString();
            case STALLED:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("канал не отвечал ");
                sb2.append(this.minutes);
                sb2.append(" мин при активных обрывах");
                return sb2.toString();
            case SILENT:
                return "канал перестал отвечать";
            case RETURNED:
                return "плановый возврат на быструю ступень";
            case DNS:
                return "имена не резолвятся — канал не виноват";
            default:
                // Reached only by a SwitchNoteKind constant that has no case above.
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwitchNote)) {
            return false;
        }
        SwitchNote note = (SwitchNote) o;
        if (kind != note.kind) {
            return false;
        }
        if (lossPct != note.lossPct) {
            return false;
        }
        if (minutes != note.minutes) {
            return false;
        }
        return atMs == note.atMs;
    }

    @Override
    public final int hashCode() {
        // A null kind throws here. Enum hash codes are identity-based, so hash values can differ
        // between runs but still agree with equals, which compares kind by reference.
        int result = kind.hashCode() * 31;
        result = (Long.hashCode(lossPct) + result) * 31;
        result = (Long.hashCode(minutes) + result) * 31;
        return Long.hashCode(atMs) + result;
    }

    @Override
    public final String toString() {
        return "SwitchNote(kind=" + kind + ", lossPct=" + lossPct + ", minutes=" + minutes + ", atMs=" + atMs + ")";
    }
}
