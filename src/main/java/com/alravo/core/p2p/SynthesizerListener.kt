package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

/**
 * Hears how a Synthesizer ends: with the whole segment, with an error (seg is the segment to load
 * over HTTP instead, when known), or aborted with a partial buffer.
 */
interface SynthesizerListener {
    fun onSynthesizerOutput(seg: SegmentBase, info: SynthesizerOutput)

    fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, seg: SegmentBase?)

    fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg)
}
