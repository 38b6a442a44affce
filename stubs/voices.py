#!/usr/bin/python3
"""Placeholder voice models (the real weights can't be had): tiny ONNX graphs with the real input
and output names of the Supertonic and Piper models, plus their config, style and indexer files.
They make a tone per token, so a WAV shows that the ONNX run made it. Made deterministically with
Debian's python3-onnx; the asset manifests list their sizes and hashes. Usage: voices.py OUTDIR"""
import json, math, os, sys
import onnx
from onnx import TensorProto as T, helper as h

out = sys.argv[1]
os.makedirs(out + "/supertonic", exist_ok=True)
os.makedirs(out + "/piper", exist_ok=True)


def const(name, values, dtype=T.FLOAT, dims=None):
    return h.make_node("Constant", [], [name], value=h.make_tensor(name + "_v", dtype, dims or [len(values)], values))


def save(nodes, inputs, outputs, path):
    graph = h.make_graph(nodes, os.path.basename(path), inputs, outputs)
    model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)], producer_name="velnolin-placeholder")
    model.ir_version = 7
    onnx.checker.check_model(model)
    with open(path, "wb") as f:
        f.write(model.SerializeToString())


def tone(n):
    return [round(0.3 * math.sin(2 * math.pi * 220 * i / 22050), 6) for i in range(n)]


def vi(name, dtype, shape):
    return h.make_tensor_value_info(name, dtype, shape)


# ---- Supertonic: duration predictor, text encoder, vector estimator, vocoder ----
s = out + "/supertonic/"
save([h.make_node("ReduceSum", ["text_mask"], ["chars"], keepdims=0), const("per", [0.06]),
      h.make_node("Mul", ["chars", "per"], ["seconds"]), const("shape1", [1], T.INT64),
      h.make_node("Reshape", ["seconds", "shape1"], ["duration"])],
     [vi("text_ids", T.INT64, [1, "L"]), vi("style_dp", T.FLOAT, [1, "A", "B"]), vi("text_mask", T.FLOAT, [1, 1, "L"])],
     [vi("duration", T.FLOAT, [1])], s + "duration_predictor.onnx")
save([h.make_node("Cast", ["text_ids"], ["ids"], to=T.FLOAT), const("axis", [1], T.INT64),
      h.make_node("Unsqueeze", ["ids", "axis"], ["ids3"]), h.make_node("Mul", ["ids3", "text_mask"], ["text_emb"])],
     [vi("text_ids", T.INT64, [1, "L"]), vi("style_ttl", T.FLOAT, [1, "A", "B"]), vi("text_mask", T.FLOAT, [1, 1, "L"])],
     [vi("text_emb", T.FLOAT, [1, 1, "L"])], s + "text_encoder.onnx")
save([const("half", [0.5]), h.make_node("Mul", ["noisy_latent", "half"], ["scaled"]),
      h.make_node("Mul", ["scaled", "latent_mask"], ["denoised_latent"])],
     [vi("noisy_latent", T.FLOAT, [1, 144, "F"]), vi("text_emb", T.FLOAT, [1, 1, "L"]), vi("style_ttl", T.FLOAT, [1, "A", "B"]),
      vi("text_mask", T.FLOAT, [1, 1, "L"]), vi("latent_mask", T.FLOAT, [1, 1, "F"]), vi("current_step", T.FLOAT, [1]),
      vi("total_step", T.FLOAT, [1])],
     [vi("denoised_latent", T.FLOAT, [1, 144, "F"])], s + "vector_estimator.onnx")
save([h.make_node("ReduceMean", ["latent"], ["mean"], axes=[1], keepdims=1), h.make_node("Abs", ["mean"], ["level"]),
      const("one", [1.0]), h.make_node("Add", ["level", "one"], ["gain"]),
      const("axis", [3], T.INT64), h.make_node("Unsqueeze", ["gain", "axis"], ["gain4"]),
      const("tone", tone(3072), dims=[1, 1, 1, 3072]), h.make_node("Mul", ["gain4", "tone"], ["frames"]),
      const("flat", [1, -1], T.INT64), h.make_node("Reshape", ["frames", "flat"], ["wav_tts"])],
     [vi("latent", T.FLOAT, [1, 144, "F"])], [vi("wav_tts", T.FLOAT, [1, "N"])], s + "vocoder.onnx")
with open(s + "tts.json", "w") as f:
    json.dump({"ae": {"sample_rate": 44100, "base_chunk_size": 512}, "ttl": {"chunk_compress_factor": 6, "latent_dim": 24}}, f, sort_keys=True)
# NFKD text of Latin scripts with combining marks and the language tags' brackets
with open(s + "unicode_indexer.json", "w") as f:
    json.dump([i if 32 <= i < 0x370 else -1 for i in range(0x370)], f)
for preset, seed in (("F1", 1.0), ("M1", -1.0)):
    with open(s + preset + ".json", "w") as f:
        json.dump({"style_ttl": {"dims": [1, 2, 4], "data": [[[seed * (i + j) / 8 for j in range(4)] for i in range(2)]]},
                   "style_dp": {"dims": [1, 2, 2], "data": [[[seed / 2, 0.25], [0.5, seed / 4]]]}}, f, sort_keys=True)

# ---- Piper: one graph, input ids to a tone of 256 samples per id ----
save([h.make_node("Cast", ["input"], ["ids"], to=T.FLOAT), const("small", [0.01]), h.make_node("Mul", ["ids", "small"], ["level"]),
      const("one", [1.0]), h.make_node("Add", ["level", "one"], ["gain"]),
      const("axis", [2], T.INT64), h.make_node("Unsqueeze", ["gain", "axis"], ["gain3"]),
      const("tone", tone(256), dims=[1, 1, 256]), h.make_node("Mul", ["gain3", "tone"], ["frames"]),
      const("flat", [1, 1, -1], T.INT64), h.make_node("Reshape", ["frames", "flat"], ["output"])],
     [vi("input", T.INT64, [1, "N"]), vi("input_lengths", T.INT64, [1]), vi("scales", T.FLOAT, [3])],
     [vi("output", T.FLOAT, [1, 1, "M"])], out + "/piper/placeholder.onnx")
phones = sorted(set("^$_ .,!?;:ˈˌəɚɜːɹæʌɔaʊɪbtʃdðɛfeɡhiːjklmnŋoʊpsʃθuvwzʒɑ"))
config = {"audio": {"sample_rate": 22050}, "phoneme_type": "espeak", "num_speakers": 1,
          "inference": {"noise_scale": 0.667, "length_scale": 1, "noise_w": 0.8},
          "phoneme_id_map": {p: [i] for i, p in enumerate(phones)}}
for model in ("en_US-ljspeech-medium", "en_US-ljspeech-high", "en_GB-jenny_dioco-medium"):
    with open(out + "/piper/placeholder.onnx", "rb") as source, open(out + "/piper/" + model + ".onnx", "wb") as target:
        target.write(source.read())
    with open(out + "/piper/" + model + ".onnx.json", "w") as f:
        json.dump(config, f, sort_keys=True, ensure_ascii=False)
open(out + "/done", "w").close()
