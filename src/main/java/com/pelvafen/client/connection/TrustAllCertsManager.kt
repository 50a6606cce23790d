package com.pelvafen.client.connection
