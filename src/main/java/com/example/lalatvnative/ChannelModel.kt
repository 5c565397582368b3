package com.example.lalatvnative

data class ChannelModel(val name: String, val streamUrl: String)
